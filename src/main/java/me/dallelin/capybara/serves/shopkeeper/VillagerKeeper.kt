/*
 * Keeps customized villagers usable as shopkeepers: a main-hand interaction lifts every trade's
 * use limit, and any damage to such an entity is cancelled.
 */
package me.dallelin.capybara.serves.shopkeeper

import me.dallelin.capybara.taboolib.common.platform.event.SubscribeEvent
import me.dallelin.capybara.taboolib.platform.util.isMainhand
import me.dallelin.capybara.utils.VillagerUtils
import org.bukkit.event.entity.EntityDamageEvent
import org.bukkit.event.player.PlayerInteractAtEntityEvent
import org.bukkit.inventory.Merchant

object VillagerKeeper {

    @SubscribeEvent
    fun e(e: PlayerInteractAtEntityEvent) {
        val entity = e.rightClicked
        // The Merchant check lets the recipes access below compile, and off-hand interactions are
        // skipped.
        if (entity is Merchant && with(VillagerUtils) { entity.isCustomizedVillager() } && e.isMainhand()) {
            // Int.MAX_VALUE stops trades from locking after repeated purchases.
            entity.recipes.forEach { it.maxUses = Int.MAX_VALUE }
        }
    }

    @SubscribeEvent
    fun e(e: EntityDamageEvent) {
        val entity = e.entity
        // This applies to every damage cause.
        if (with(VillagerUtils) { entity.isCustomizedVillager() }) {
            e.isCancelled = true
        }
    }

}
