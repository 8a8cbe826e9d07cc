/*
 * Base entry of the creative guide, holding the menu icon and a sort key.
 */
package me.dallelin.capybara.serves.creative.pages

import me.dallelin.capybara.taboolib.platform.util.buildItem

import org.bukkit.Material
import org.bukkit.entity.Player
import org.bukkit.inventory.ItemStack

open class GuideContext(
    // 标题的 ItemStack
    val icon: ItemStack = buildItem(Material.SPRUCE_SAPLING) {
        name = "未定义的配方"

        colored()
    },
    // Order 用作排序
    var order: Int = 0
) {

    // Does nothing by default, so clicking a plain entry has no effect.
    open fun openCraft(player: Player, section: Char) { }

}
