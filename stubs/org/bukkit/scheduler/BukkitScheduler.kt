// Stand-in for the Paper server API (org.bukkit.scheduler): one server ("main") thread whose tasks are
// timed in ticks of 50 ms, and a pool for async tasks.
package org.bukkit.scheduler

import org.bukkit.plugin.Plugin
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class BukkitTask internal constructor(val taskId: Int, val owner: Plugin?, val isSync: Boolean) {
    @Volatile var isCancelled = false
        private set
    internal var future: Future<*>? = null
    fun cancel() { isCancelled = true; future?.cancel(false); BukkitScheduler.due.remove(this) }
}

class BukkitScheduler internal constructor() {
    @Volatile private var mainThread: Thread? = null
    private val main = ScheduledThreadPoolExecutor(1) { r -> Thread(r, "Server thread").also { it.isDaemon = true; mainThread = it } }
    private val async = Executors.newCachedThreadPool { r -> Thread(r, "Craft Scheduler Thread").also { it.isDaemon = true } }
    private val ids = AtomicInteger()

    fun runTask(plugin: Plugin, task: Runnable) = schedule(plugin, task, 0, true)
    fun runTaskLater(plugin: Plugin, task: Runnable, delay: Long) = schedule(plugin, task, delay, true)
    fun runTaskAsynchronously(plugin: Plugin, task: Runnable) = schedule(plugin, task, 0, false)
    fun cancelTasks(plugin: Plugin) = due.keys.filter { it.owner === plugin }.forEach { it.cancel() }

    internal fun schedule(plugin: Plugin?, task: Runnable, delay: Long, sync: Boolean): BukkitTask {
        // This stub throws IllegalStateException here, while Bukkit throws
        // IllegalPluginAccessException with this message.
        if (plugin != null && !plugin.isEnabled) throw IllegalStateException("Plugin attempted to register task while disabled")
        val t = BukkitTask(ids.incrementAndGet(), plugin, sync)
        // Ticks become wall-clock time at a fixed 50 ms each, so a delay of 20 runs after 1000 ms,
        // while the real server counts ticks, which slow down when it lags.
        val ms = maxOf(0, delay) * 50
        due[t] = System.currentTimeMillis() + ms
        val body = Runnable {
            try { if (!t.isCancelled) task.run() } catch (e: Throwable) {
                System.err.println("[${Thread.currentThread().name}] Task #${t.taskId} for ${plugin?.name} generated an exception")
                e.printStackTrace()
            } finally { due.remove(t) }
        }
        t.future = if (sync) main.schedule(body, ms, TimeUnit.MILLISECONDS)
        else if (ms == 0L) async.submit(body) else main.schedule(Runnable { async.submit(body) }, ms, TimeUnit.MILLISECONDS)
        return t
    }

    internal fun isMain() = Thread.currentThread() === mainThread

    /** Runs [block] on the main thread (right away if already there) and waits for it. */
    internal fun <T> onMain(block: () -> T): T {
        if (isMain()) return block()
        val t = BukkitTask(ids.incrementAndGet(), null, true)
        due[t] = 0
        try { return main.submit(Callable { try { block() } finally { due.remove(t) } }).get() }
        catch (e: ExecutionException) { throw e.cause ?: e }
    }

    internal fun awaitIdle() {
        if (isMain()) return
        var quiet = 0
        while (quiet < 3) {
            val horizon = System.currentTimeMillis() + 40 * 50
            quiet = if (due.values.any { it <= horizon }) 0 else quiet + 1
            Thread.sleep(5)
        }
    }

    companion object { internal val due = ConcurrentHashMap<BukkitTask, Long>() }
}
