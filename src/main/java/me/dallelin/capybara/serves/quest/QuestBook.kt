/*
 * Registers a quest command whose book subcommand opens a one-page book for the player who runs
 * it, and holds the colour and prefix used to style quest chat messages.
 */
package me.dallelin.capybara.serves.quest

import me.dallelin.capybara.mini
import me.dallelin.capybara.taboolib.common.LifeCycle
import me.dallelin.capybara.taboolib.common.platform.Awake
import me.dallelin.capybara.taboolib.common.platform.command.PermissionDefault
import me.dallelin.capybara.taboolib.common.platform.command.command
import me.dallelin.capybara.utils.buildMessage
import me.dallelin.capybara.utils.whiteColorCode
import net.kyori.adventure.inventory.Book
import net.kyori.adventure.text.Component
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player

object QuestBook {
    val color = "#bdc1c1"
    /**
     * Derived once from color and passed with it to buildMessage.
     */
    private val prefix = whiteColorCode(color)

    @Awake(LifeCycle.ENABLE)
    fun reg() {
        // Runs at plugin enable; PermissionDefault.TRUE lets senders use it without an explicit
        // grant.
        command("quest", permissionDefault = PermissionDefault.TRUE) {
            literal("book") {
                // Only players are handled, since opening a book needs a Player.
                execute<Player> { sender, _, _ ->
                    val cover = Component.empty()
                    val title = Component.empty()
                    // Cover and title are empty; the page text goes through mini before display.
                    val book = Book.book(cover, title, mini("开发中, 将在近期上线!"))
                    sender.openBook(book)
                }
            }
        }
    }

    private fun CommandSender.notify(string: String) {
        sendMessage(buildMessage("任务", string, color, prefix))
    }
}
