/*
 * Groups a shop's commodities with its type, name and identifiers.
 */
package me.dallelin.capybara.serves.shopgui.objects

import org.bukkit.inventory.ItemStack
import java.util.UUID

data class DropletsShop(
    val type: DropletsType,
    val commodity: List<DropletsCommodity>,
    val name: String,
    val uuid: UUID,
    val id: String
) {
    fun allCommodity(): List<Pair<ItemStack, Double>> {
        // Each call deserializes fresh single-count ItemStacks, paired in list order with prices.
        return commodity.map { it.itemStack() to it.price }
    }
}
