// Stand-in for the Paper server API (org.bukkit.event.inventory): click and close events, ClickType, InventoryType.
package org.bukkit.event.inventory

import org.bukkit.entity.HumanEntity
import org.bukkit.event.Cancellable
import org.bukkit.event.Event
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryView
import org.bukkit.inventory.ItemStack

enum class InventoryType(val defaultTitle: String) {
    CHEST("Chest"), PLAYER("Player"), ENDER_CHEST("Ender Chest"), MERCHANT("Villager"), CRAFTING("Crafting")
}

/**
 * Only five click types exist here. The server's RIGHT, MIDDLE, DROP and other values are missing.
 */
enum class ClickType { LEFT, SHIFT_LEFT, SHIFT_RIGHT, NUMBER_KEY, SWAP_OFFHAND }

abstract class InventoryEvent(val view: InventoryView) : Event() {
    /** The top inventory of the view. */
    val inventory: Inventory get() = view.topInventory
    val viewers get() = inventory.viewers
}

class InventoryClickEvent @JvmOverloads constructor(view: InventoryView, val rawSlot: Int, val click: ClickType, val hotbarButton: Int = -1) :
    InventoryEvent(view), Cancellable {
    override var isCancelled = false
    val whoClicked: HumanEntity get() = view.player
    val clickedInventory: Inventory? get() = view.getInventory(rawSlot)
    val slot: Int get() = view.convertSlot(rawSlot)
    val cursor: ItemStack? get() = view.cursor
    var currentItem: ItemStack?
        get() = clickedInventory?.getItem(slot)
        set(v) { clickedInventory?.setItem(slot, v) }
}

class InventoryCloseEvent(view: InventoryView) : InventoryEvent(view) {
    val player: HumanEntity get() = view.player
}
