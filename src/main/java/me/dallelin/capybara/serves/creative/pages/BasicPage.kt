/*
 * Opens the creative guide menu for one section. The menu is paged, its background is a font image
 * picked by the section char, and it is filled with the section's entries sorted by order.
 * Clicking an entry opens its recipe view.
 */
package me.dallelin.capybara.serves.creative.pages

import dev.lone.itemsadder.api.FontImages.FontImageWrapper

import me.dallelin.capybara.serves.creative.CreativeUI
import me.dallelin.capybara.taboolib.module.chat.colored
import me.dallelin.capybara.taboolib.module.ui.openMenu
import me.dallelin.capybara.taboolib.module.ui.type.Linked

import org.bukkit.entity.Player

// 默认的主页
data class BasicPage(
    val section: Char,
    val context: MutableList<GuideContext>
) {
    fun open(player: Player) {

        // 设置背景图片
        val title = "&f${
            FontImageWrapper("assiahland:creative_background_$section")
                .applyPixelsOffset(-11)
        }".colored()


        // Any failure while the menu is built is printed and no menu opens.
        try {
            player.openMenu<Linked<GuideContext>>(title) {
                map(
                    "1 xxxxxxx",
                    "2 xxxxxxx",
                    "3 xxxxxxx",
                    "4 xxxxxxx",
                    "5 xxxxxxx",
                    "  xxxxxxx"
                )
                // Each of the six rows has seven 'x' slots, so one page holds 42 entries. The
                // digit keys in the first column are not entry slots.
                slotsBy('x')
                // sortedBy is stable, so entries with equal order keep their list order.
                elements { context.sortedBy { it.order } }

                onGenerate { _, element, _, _ -> element.icon }
                with(CreativeUI) { applyPaged(player, this@BasicPage) }
                onClick(true)
                onClick { _, element -> element.openCraft(player, section) }
            }
        } catch (ex: Throwable) {
            ex.printStackTrace()
        }
    }
}
