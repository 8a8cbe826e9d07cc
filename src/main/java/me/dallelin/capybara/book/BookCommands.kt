/*
 * Registers the bookindex command tree on plugin enable, letting players open a book or a stack,
 * reload every book, or receive a book as an item. The book and get branches look up an id in
 * BookIndex.bookIndex and send a notice when it is absent, while stack passes an optional id to
 * StackBook.openIndex. Reload and get each need their own permission, and every reply goes through
 * notify.
 */
package me.dallelin.capybara.book

import me.dallelin.capybara.book.builder.StackBook
import me.dallelin.capybara.taboolib.common.LifeCycle
import me.dallelin.capybara.taboolib.common.platform.Awake
import me.dallelin.capybara.taboolib.common.platform.command.PermissionDefault
import me.dallelin.capybara.taboolib.common.platform.command.command
import me.dallelin.capybara.taboolib.platform.util.giveItem
import me.dallelin.capybara.utils.buildMessage
import me.dallelin.capybara.utils.whiteColorCode
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player

object BookCommands {

    private val color = "#6699aa"
    /**
     * Computed once from color, so changing color later would not update the prefix.
     */
    private val prefix = whiteColorCode(color)

    @Awake(LifeCycle.ENABLE)
    fun regCommand() {

        command("bookindex", permissionDefault = PermissionDefault.TRUE) {
            literal("open") {

                literal("book") {
                    dynamic {
                        // With uncheck set, ids outside the suggestions are still accepted, so the
                        // lookup below must handle unknown ids.
                        suggestion<Player>(uncheck = true) { _, _ -> BookIndex.bookIndex.keys.toMutableList() }
                        execute<Player> { sender, _, argument ->
                            val book = BookIndex.bookIndex[argument] ?: return@execute sender.notify("没有找到ID为 $argument 的图书")
                            // build() runs on every call, so each open gets a newly built item
                            // from the current index entry.
                            sender.openBook(book.build())
                        }
                    }
                }

                literal("stack") {
                    // Without an id the default stack opens.
                    execute<Player> { sender, _, _ -> StackBook.openIndex(sender) }
                    dynamic {
                        // Suggestions read the map keys on each request, so they reflect the
                        // latest reload.
                        suggestion<Player>(uncheck = true) { _, _ -> BookIndex.stackIndex.keys.toMutableList() }
                        execute<Player> { sender, _, argument ->
                            StackBook.openIndex(sender, argument)
                        }
                    }
                }
            }

            literal("reload", permission = "bookindex.reload") {
                execute<CommandSender> { sender, _, _ ->
                    BookIndex.loadBooks()
                    sender.notify("所有图书成功重载!")
                }
            }

            literal("get", permission = "bookindex.get") {
                dynamic {
                    suggestion<Player>(uncheck = true) { _, _ -> BookIndex.bookIndex.keys.toMutableList() }
                    execute<Player> { sender, _, id ->
                        val book = BookIndex.bookIndex[id] ?: return@execute sender.notify("没有找到ID为 $id 的图书")
                        sender.giveItem(book.build())
                        sender.notify("成功获得实体书本!")
                    }
                }
            }
        }
    }

    /**
     * Wraps text with the shared color and prefix so all replies look the same.
     */
    private fun CommandSender.notify(string: String) {
        sendMessage(buildMessage("书库", string, color, prefix))
    }
}
