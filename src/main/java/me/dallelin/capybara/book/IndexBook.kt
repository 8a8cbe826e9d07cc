/*
 * Holds one book's display data and turns it into a written-book item or a chat component. build
 * first sets the name, lore and custom model data through buildItem, then edits the BookMeta to
 * set a placeholder title and author and the pages.
 */
package me.dallelin.capybara.book

import me.dallelin.capybara.mini
import me.dallelin.capybara.taboolib.module.chat.colored
import me.dallelin.capybara.taboolib.platform.util.buildItem
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer
import org.bukkit.Material
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.meta.BookMeta

data class IndexBook(val name: String, val lore: List<String>, val custom: Int, val pages: List<String>) {
    fun build(): ItemStack {
        return buildItem(Material.WRITTEN_BOOK) {
            name = this@IndexBook.name
            lore.addAll(this@IndexBook.lore)
            customModelData = custom

            hideAll()
            colored()

        }.apply {
            this.editMeta {
                (it as BookMeta).apply {
                    this.title = "untitled"
                    this.author = "untitled"
                    // Each page string is parsed with mini into a component before it is set.
                    this.pages(this@IndexBook.pages.map { s -> s.mini() })
                }
            }
        }
    }
    /**
     * Colour codes are turned into section-sign form by colored, then parsed by the legacy
     * serializer.
     */
    fun componentName(): Component = LegacyComponentSerializer.legacySection().deserialize(name.colored()).asComponent()
}
