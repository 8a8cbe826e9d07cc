/*
 * Finds the player credited with damaging or killing a living entity, as an Optional. The entity
 * overload checks the recorded killer first, then passes its last entity-caused damage event to
 * the event overload.
 */
package me.dallelin.capybara.utils

import java.util.Optional
import org.bukkit.entity.LivingEntity
import org.bukkit.entity.Player
import org.bukkit.entity.Projectile
import org.bukkit.event.entity.EntityDamageByEntityEvent

object EntityUtils {

    fun getRootDamage(dead: LivingEntity): Optional<Player> {
        if (dead.killer != null) {
            return Optional.of(dead.killer!!)
        }

        val damageCause = dead.lastDamageCause
        return if (damageCause is EntityDamageByEntityEvent) getRootDamage(damageCause) else Optional.empty()
    }

    fun getRootDamage(damageEvent: EntityDamageByEntityEvent): Optional<Player> {
        val attacker = damageEvent.damager

        if (attacker is Player) {
            return Optional.of(attacker)
        }

        // A damager that is neither a player nor a projectile, such as a mob, yields empty; a
        // projectile counts only when a player shot it.
        if (attacker !is Projectile) {
            return Optional.empty()
        }

        val shooter = attacker.shooter

        return if (shooter is Player) {
            Optional.of(shooter)
        } else {
            Optional.empty()
        }
    }

}
