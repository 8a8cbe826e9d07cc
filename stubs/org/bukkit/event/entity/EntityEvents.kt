// Stand-in for the Paper server API (org.bukkit.event.entity): damage events.
package org.bukkit.event.entity

import org.bukkit.entity.Entity
import org.bukkit.event.Cancellable
import org.bukkit.event.Event

open class EntityDamageEvent(val entity: Entity, var damage: Double) : Event(), Cancellable {
    override var isCancelled = false
}

class EntityDamageByEntityEvent(val damager: Entity, entity: Entity, damage: Double) : EntityDamageEvent(entity, damage)
