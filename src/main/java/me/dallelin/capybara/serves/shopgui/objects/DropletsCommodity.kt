/*
 * Holds one shop entry as a serialized item string plus its price.
 */
package me.dallelin.capybara.serves.shopgui.objects

import me.dallelin.capybara.utils.serializer.BukkitSerializer
import org.bukkit.inventory.ItemStack

data class DropletsCommodity(
    val item: String,
    val price: Double
) {
    fun itemStack(): ItemStack {
        // The amount is forced to 1, whatever stack size the serialized string held.
        return BukkitSerializer.toItemStack(item).apply { amount = 1 }
    }
}
