// Stand-in for TabooLib (common.platform.function): submit/submitAsync over Bukkit's scheduler (delay in ticks).
package me.dallelin.capybara.taboolib.common.platform.function

import me.dallelin.capybara.taboolib.platform.BukkitPlugin
import org.bukkit.Bukkit

/**
 * Unlike TabooLib's submit, there is no period and no returned task to cancel.
 */
fun submit(async: Boolean = false, delay: Long = 0, executor: () -> Unit) {
    val plugin = BukkitPlugin.getInstance()
    val s = Bukkit.getScheduler()
    val task = Runnable { executor() }
    when {
        async && delay > 0 -> s.runTaskLater(plugin, Runnable { s.runTaskAsynchronously(plugin, task) }, delay)
        async -> s.runTaskAsynchronously(plugin, task)
        delay > 0 -> s.runTaskLater(plugin, task, delay)
        else -> s.runTask(plugin, task)
    }
}

fun submitAsync(delay: Long = 0, executor: () -> Unit) = submit(true, delay, executor)
