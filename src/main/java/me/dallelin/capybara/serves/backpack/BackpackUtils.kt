/*
 * Item extensions that read the size entry Backpacks stores in persistent data to tell backpacks
 * apart and get their row count.
 */
package me.dallelin.capybara.serves.backpack

import org.bukkit.inventory.ItemStack
import org.bukkit.persistence.PersistentDataType

object BackpackUtils {

    fun ItemStack.isBackpack(): Boolean {
        return if (hasItemMeta()) {
            itemMeta.persistentDataContainer.has(Backpacks.keySize)
        } else {
            false
        }
    }

    fun ItemStack.getPackSize(): Int {
        if (!hasItemMeta()) return -1
        // The ender pack also yields -1, since it stores -1 as its size.
        return itemMeta.persistentDataContainer.get(Backpacks.keySize, PersistentDataType.INTEGER) ?: -1
    }

}
