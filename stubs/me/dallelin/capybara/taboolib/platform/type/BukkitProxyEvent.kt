// Stand-in for TabooLib (platform.type): a cancellable Bukkit event for the plug-in's own events.
package me.dallelin.capybara.taboolib.platform.type

import org.bukkit.Bukkit
import org.bukkit.event.Cancellable
import org.bukkit.event.Event

open class BukkitProxyEvent : Event(!Bukkit.isPrimaryThread()), Cancellable {
    override var isCancelled = false

    /** Fires the event; true when no listener cancelled it. */
    fun call(): Boolean {
        Bukkit.getPluginManager().callEvent(this)
        return !isCancelled
    }
}
