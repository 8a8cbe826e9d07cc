// Stand-in for the Paper server API (org.bukkit.event.player): the player events the plug-in handles.
package org.bukkit.event.player

import org.bukkit.Location
import org.bukkit.entity.Entity
import org.bukkit.entity.Item
import org.bukkit.entity.Player
import org.bukkit.event.Cancellable
import org.bukkit.event.Event
import org.bukkit.event.block.Action
import org.bukkit.inventory.EquipmentSlot
import org.bukkit.inventory.ItemStack

abstract class PlayerEvent(val player: Player, async: Boolean = false) : Event(async)

class PlayerJoinEvent(player: Player) : PlayerEvent(player)
class PlayerQuitEvent(player: Player) : PlayerEvent(player)
class PlayerRespawnEvent(player: Player, var respawnLocation: Location) : PlayerEvent(player)

/**
 * Unlike the server's event, this one has no from location or teleport cause, only the
 * destination.
 */
class PlayerTeleportEvent(player: Player, var to: Location) : PlayerEvent(player), Cancellable {
    override var isCancelled = false
}

class PlayerInteractEvent(player: Player, val action: Action, val item: ItemStack?, val hand: EquipmentSlot?) :
    PlayerEvent(player), Cancellable {
    override var isCancelled = false
}

/**
 * Unlike the server's event, this one has no clicked position.
 */
class PlayerInteractAtEntityEvent(player: Player, val rightClicked: Entity, val hand: EquipmentSlot = EquipmentSlot.HAND) :
    PlayerEvent(player), Cancellable {
    override var isCancelled = false
}

class PlayerDropItemEvent(player: Player, val itemDrop: Item) : PlayerEvent(player), Cancellable {
    override var isCancelled = false
}

class AsyncPlayerChatEvent(async: Boolean, player: Player, var message: String, val recipients: MutableSet<Player>) :
    PlayerEvent(player, async), Cancellable {
    override var isCancelled = false
    var format = "<%1\$s> %2\$s"
}
