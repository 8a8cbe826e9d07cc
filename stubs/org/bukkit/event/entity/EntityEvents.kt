// Stand-in for the Paper server API (org.bukkit.event.entity): damage events.
package org.bukkit.event.entity

import org.bukkit.entity.Entity
import org.bukkit.event.Cancellable
import org.bukkit.event.Event

open class EntityDamageEvent(val entity: Entity, val cause: DamageCause, var damage: Double) : Event(), Cancellable {
    override var isCancelled = false
    val entityType get() = entity.type
    enum class DamageCause { CONTACT, ENTITY_ATTACK, PROJECTILE, FALL, FIRE, VOID, CUSTOM }
}

class EntityDamageByEntityEvent(val damager: Entity, entity: Entity, cause: DamageCause, damage: Double) : EntityDamageEvent(entity, cause, damage)
