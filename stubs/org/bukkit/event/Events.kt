// Stand-in for the Paper server API (org.bukkit.event): Event, Cancellable, Listener, EventPriority.
package org.bukkit.event

import org.bukkit.Bukkit

abstract class Event @JvmOverloads constructor(val isAsynchronous: Boolean = false) {
    open val eventName: String get() = javaClass.simpleName
    /** Fires the event; true when it was not cancelled. */
    fun callEvent(): Boolean {
        Bukkit.getPluginManager().callEvent(this)
        return !(this is Cancellable && isCancelled)
    }
}

interface Cancellable { var isCancelled: Boolean }

interface Listener

enum class EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
