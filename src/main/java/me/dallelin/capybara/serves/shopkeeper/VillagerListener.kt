/*
 * Opens a villager's trade window on a main-hand interaction with an Adyeshach entity whose id is
 * "shopkeeper-" followed by that villager's UUID.
 */
package me.dallelin.capybara.serves.shopkeeper

import ink.ptms.adyeshach.core.event.AdyeshachEntityInteractEvent
import me.dallelin.capybara.taboolib.common.platform.event.SubscribeEvent
import me.dallelin.capybara.utils.VillagerUtils
import org.bukkit.entity.Villager
import java.util.UUID

object VillagerListener {

    @SubscribeEvent
    fun e(e: AdyeshachEntityInteractEvent) {
        var id = e.entity.id
        if (id.startsWith("shopkeeper-") && e.isMainHand) {
            id = id.substringAfter("shopkeeper-")
            // A suffix that is not a valid UUID makes fromString throw; an unknown UUID gives
            // null, which fails the check below.
            val entity = e.entity.world.getEntity(UUID.fromString(id))
            if (entity is Villager && with(VillagerUtils) { entity.isCustomizedVillager() }) {
                entity.recipes.forEach { it.maxUses = Int.MAX_VALUE }
                // The true flag forces the window open even when another player is trading.
                e.player.openMerchant(entity, true)
            }
        }
    }

}
