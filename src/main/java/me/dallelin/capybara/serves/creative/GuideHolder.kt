/*
 * Inventory holder that tags a guide menu with its section char and a mutable closed flag.
 */
package me.dallelin.capybara.serves.creative

import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryHolder

class GuideHolder(
    val char: Char,
    var closed: Boolean = false
): InventoryHolder {
    override fun getInventory(): Inventory {
        return null!!
    }

}
