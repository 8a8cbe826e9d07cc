/*
 * Holds a backpack's contents as one Base64 string per slot, with null for an empty slot. The
 * strings are decoded back to item stacks on demand and exposed as a JSON array through the shared
 * Gson instance.
 */
package me.dallelin.capybara.serves.backpack.objects

import java.util.UUID

import me.dallelin.capybara.CapybaraMachinery
import me.dallelin.capybara.utils.serializer.BukkitSerializer

import org.bukkit.inventory.Inventory
import org.bukkit.inventory.ItemStack

data class BackpackItem(
    val packid: UUID,
    var context: List<String?>
) {
    fun allItems(): List<ItemStack?> {
        return context.map { it?.let(BukkitSerializer::toItemStack) }
    }

    fun saveIn(inventory: Inventory) {
        saveIn(inventory.contents)
    }

    /**
     * Replaces context wholesale, so its size and order follow the given slot array exactly.
     */
    private fun saveIn(items: Array<ItemStack?>) {
        context = items.map { it?.let(BukkitSerializer::toBase64) }
    }

    fun asJson(): String {
        return CapybaraMachinery.gson.toJson(context)
    }
}
