// Stand-in for the Paper server API (org.bukkit.event.block): BlockPlaceEvent and the click Action.
package org.bukkit.event.block

import org.bukkit.block.Block
import org.bukkit.entity.Player
import org.bukkit.event.Cancellable
import org.bukkit.event.Event
import org.bukkit.inventory.EquipmentSlot
import org.bukkit.inventory.ItemStack

enum class Action {
    LEFT_CLICK_BLOCK, RIGHT_CLICK_BLOCK, LEFT_CLICK_AIR, RIGHT_CLICK_AIR, PHYSICAL;
    val isRightClick get() = this == RIGHT_CLICK_AIR || this == RIGHT_CLICK_BLOCK
}

/**
 * Unlike the server's event, this one has no placed-against block, replaced block state or
 * canBuild flag.
 */
class BlockPlaceEvent(val blockPlaced: Block, val itemInHand: ItemStack, val player: Player, val hand: EquipmentSlot) :
    Event(), Cancellable {
    override var isCancelled = false
    val block get() = blockPlaced
}
