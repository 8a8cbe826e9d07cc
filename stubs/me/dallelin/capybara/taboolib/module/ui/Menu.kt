// Stand-in for TabooLib (module.ui): opening menus, their inventory holder, click events and the click/close routing.
package me.dallelin.capybara.taboolib.module.ui

import me.dallelin.capybara.taboolib.module.ui.type.Basic
import org.bukkit.entity.Player
import org.bukkit.event.inventory.InventoryClickEvent
import org.bukkit.event.inventory.InventoryCloseEvent
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryHolder

/** The holder of every menu inventory; it keeps the menu. */
class MenuHolder(val menu: Basic) : InventoryHolder {
    lateinit var inv: Inventory
    override fun getInventory(): Inventory = inv
}

class ClickEvent(val clickEvent: InventoryClickEvent, val rawSlot: Int, val slot: Char) {
    var isCancelled: Boolean
        get() = clickEvent.isCancelled
        set(value) { clickEvent.isCancelled = value }
}

inline fun <reified T : Basic> Player.openMenu(title: String = "chest", builder: T.() -> Unit) {
    val menu = T::class.java.getDeclaredConstructor(String::class.java).newInstance(title)
    menu.viewer = this
    menu.builder()
    openMenu(menu.build())
}

fun Player.openMenu(inventory: Inventory) {
    val menu = (inventory.holder as? MenuHolder)?.menu
    if (menu != null && menu.viewer == null) { menu.viewer = this; menu.fill(inventory) }
    openInventory(inventory)
}

/** Routed by the bootstrap's listeners. */
object MenuListener {
    fun click(e: InventoryClickEvent) { (e.inventory.holder as? MenuHolder)?.menu?.click(e) }
    fun close(e: InventoryCloseEvent) { (e.inventory.holder as? MenuHolder)?.menu?.closeCallbacks?.forEach { it(e) } }
}
