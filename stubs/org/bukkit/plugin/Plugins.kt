// Stand-in for the Paper server API (org.bukkit.plugin): Plugin, the PluginManager that dispatches events
// by priority, honouring ignoreCancelled, and EventExecutor.
package org.bukkit.plugin

import org.bukkit.Server
import org.bukkit.event.Cancellable
import org.bukkit.event.Event
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

interface Plugin {
    val name: String
    val dataFolder: File
    val server: Server
    val isEnabled: Boolean
}

fun interface EventExecutor { fun execute(listener: Listener, event: Event) }

interface PluginManager {
    fun registerEvent(event: Class<out Event>, listener: Listener, priority: EventPriority, executor: EventExecutor, plugin: Plugin, ignoreCancelled: Boolean)
    fun registerEvent(event: Class<out Event>, listener: Listener, priority: EventPriority, executor: EventExecutor, plugin: Plugin) =
        registerEvent(event, listener, priority, executor, plugin, false)
    fun callEvent(event: Event)
    fun getPlugin(name: String): Plugin?
}

internal object SimplePluginManager : PluginManager {
    private class Reg(val type: Class<out Event>, val listener: Listener, val priority: EventPriority, val executor: EventExecutor, val plugin: Plugin, val ignoreCancelled: Boolean)
    private val regs = CopyOnWriteArrayList<Reg>()
    internal val loaded = CopyOnWriteArrayList<Plugin>()

    override fun registerEvent(event: Class<out Event>, listener: Listener, priority: EventPriority, executor: EventExecutor, plugin: Plugin, ignoreCancelled: Boolean) {
        if (!plugin.isEnabled) throw IllegalStateException("Plugin attempted to register $event while not enabled")
        regs += Reg(event, listener, priority, executor, plugin, ignoreCancelled)
    }
    /**
     * Nothing here checks the calling thread. The server throws IllegalStateException when a
     * synchronous event is fired off the main thread, or an asynchronous one is fired from the
     * main thread.
     */
    override fun callEvent(event: Event) {
        for (r in regs.sortedBy { it.priority.ordinal }) {
            if (!r.type.isInstance(event) || !r.plugin.isEnabled) continue
            if (r.ignoreCancelled && event is Cancellable && event.isCancelled) continue
            try { r.executor.execute(r.listener, event) } catch (e: Throwable) {
                System.err.println("Could not pass event ${event.eventName} to ${r.plugin.name}")
                e.printStackTrace()
            }
        }
    }
    internal fun unregister(plugin: Plugin) = regs.removeIf { it.plugin === plugin }
    override fun getPlugin(name: String) = loaded.firstOrNull { it.name == name }
}
