// Stand-in for TabooLib (common5.Baffle): a per-key time throttle.
package me.dallelin.capybara.taboolib.common5

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

class Baffle private constructor(private val millis: Long) {
    private val last = ConcurrentHashMap<String, Long>()

    /** True when [key] was not marked within the time; [update] marks it now when true. */
    fun hasNext(key: String = "*", update: Boolean = true): Boolean {
        val now = System.currentTimeMillis()
        val t = last[key]
        if (t != null && now - t < millis) return false
        if (update) last[key] = now
        return true
    }

    fun next(key: String = "*") { last[key] = System.currentTimeMillis() }

    fun reset(key: String = "*") { last.remove(key) }

    companion object {
        fun of(time: Long, unit: TimeUnit) = Baffle(unit.toMillis(time))
    }
}
