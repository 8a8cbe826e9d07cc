/*
 * Inventory holder linking a backpack's stored contents to its item stack, and marking whether the
 * backpack is new.
 */
package me.dallelin.capybara.serves.backpack.objects

import org.bukkit.inventory.InventoryHolder
import org.bukkit.inventory.ItemStack

class BackpackHolder(val backpackItem: BackpackItem, val itemStack: ItemStack, val isNew: Boolean) :
    InventoryHolder {

    fun getBackpack() = backpackItem

    override fun getInventory(): Nothing = null!!

}
