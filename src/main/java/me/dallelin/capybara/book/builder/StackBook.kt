/*
 * Builds a book that lists the entries of one stack from BookIndex.stackIndex and opens it for a
 * player. Entries marked "stack:" become links to other stacks and entries marked "id:" become
 * links to single books. Each link runs a /bookindex command that leads back to this index or to a
 * book. Stack links come first, then book links, split into pages under a fixed header.
 */
package me.dallelin.capybara.book.builder

import me.dallelin.capybara.book.BookIndex
import me.dallelin.capybara.mini
import net.kyori.adventure.inventory.Book
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.event.ClickEvent
import net.kyori.adventure.text.format.NamedTextColor
import org.bukkit.entity.Player

object StackBook {

    fun openIndex(player: Player, id: String = "default") {
        // An id with no stack entry opens nothing.
        val list = BookIndex.stackIndex[id] ?: return
        // Every "id:" entry must name a key in BookIndex.bookIndex, or the !! throws a
        // NullPointerException and no book opens.
        val books = list.filter { it.startsWith("id:") }
            .map { it.substringAfter("id:") }
            .map { bookId ->
                mini("\uD83D\uDCD6 ").append(
                    BookIndex.bookIndex[bookId]!!.componentName().let {
                        // White names are unreadable on the book page, so they are shown in black
                        if (it.color() == NamedTextColor.WHITE) it.compact().color(NamedTextColor.BLACK) else it
                    }.clickEvent(ClickEvent.runCommand(openBook(bookId)))
                )
            }
        // Only the shown label has "default" swapped for the home-page label, and every match is
        // swapped, so "default2" changes too. The command keeps the raw id.
        val stacks = list.filter { it.startsWith("stack:") }
            .map { it.substringAfter("stack:") }
            .map { mini("\uD83D\uDCDA ${it.replace("default", "书库主页")}")
                .clickEvent(ClickEvent.runCommand(openStack(it))) }
        // Each page holds 11 entries, one per line. For example, 3 stacks and 20 books give pages
        // of 11, 11 and 1. An empty list gives a book with no pages.
        val pages = (stacks + books).chunked(11).map { page ->
            page.fold(Component.empty().asComponent()) { acc, component -> acc.append(component).append(Component.newline()) }.let { component ->
                mini("<b><black>书本帮助内容界面</black></b><newline><gray>点选内容查看</gray><newline><newline>").append(component)
            }
        }

        player.openBook(Book.book(Component.empty(), Component.empty(), pages))
    }

    /**
     * runCommand needs the leading slash so the click runs as a command.
     */
    private fun openBook(id: String) = "/bookindex open book $id"
    private fun openStack(id: String) = "/bookindex open stack $id"

}
