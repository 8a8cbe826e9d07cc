/*
 * Wraps a purchasable item and renders it as a colored menu icon showing its name, a pay prompt
 * and price.
 */
package me.dallelin.capybara.serves.payment.objects

import me.dallelin.capybara.taboolib.platform.util.buildItem
import org.bukkit.inventory.ItemStack

data class Commodity(val icon: ItemStack, val price: String, val url: String, val display: String) {

    fun toItemStack() = buildItem(icon) {
        name = "&f$display"

        // The blank gray line separates the name from the prompt and price.
        lore += "&7"
        lore += "&e单击前往付款"
        lore += "&e$price"
        colored()
    }

}
