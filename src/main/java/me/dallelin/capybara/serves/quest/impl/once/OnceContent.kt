/*
 * Keeps the ordered list of one-time guide quests and picks each player's current one. It
 * registers a howto command that sends the hint for that quest, or for a named one. Messages go
 * out through notify, which adds this guide's colour and prefix.
 */
package me.dallelin.capybara.serves.quest.impl.once

import me.dallelin.capybara.serves.quest.QuestDataController
import me.dallelin.capybara.serves.quest.data.OnceQuest
import me.dallelin.capybara.serves.quest.data.PlayerQuest
import me.dallelin.capybara.taboolib.common.LifeCycle
import me.dallelin.capybara.taboolib.common.platform.Awake
import me.dallelin.capybara.taboolib.common.platform.command.command
import me.dallelin.capybara.taboolib.common.platform.command.PermissionDefault
import me.dallelin.capybara.utils.buildMessage
import me.dallelin.capybara.utils.whiteColorCode

import org.bukkit.command.CommandSender
import org.bukkit.entity.Player

object OnceContent {

    /**
     * Order matters: currently returns the first entry the player has not finished, so quests are
     * completed in list order.
     */
    val onceQuests = listOf(
        OnceQuest("place_crafttable",
            "放置一个工作台",
            "默认物品中含有一个工作台, 放置即可!")
    )

    private val color = "#e6dbc4"
    private val prefix = whiteColorCode(color)

    @Awake(LifeCycle.ENABLE)
    fun reg() {
        command("howto", permissionDefault = PermissionDefault.TRUE) {
            execute<Player> { sender, _, _ ->
                currently(QuestDataController.getQuests(sender))?.let { sendQuestHelp(sender, it) }
            }
            dynamic {
                suggestion<CommandSender> { _, _ ->
                    onceQuests.map { it.id }
                }
                execute<CommandSender> { sender, _, argument ->
                    sendQuestHelp(sender, argument)
                }
            }
        }
    }

    /**
     * Removes every finished id from a copy of the ids and returns the first one left, or null
     * once all of them are in the player's once set.
     */
    fun currently(player: PlayerQuest): String? {
        val availableQuests = onceQuests.map { it.id }.toMutableList()
        availableQuests.removeAll(player.once)
        return availableQuests.firstOrNull()
    }

    fun onceQuest(id: String): OnceQuest? {
        return onceQuests.firstOrNull { it.id == id }
    }

    internal fun sendQuestHelp(player: CommandSender, quest: String) {
        val content = onceQuest(quest)!!
        player.notify("提示: ${content.description}")
    }

    fun CommandSender.notify(string: String) {
        sendMessage(buildMessage("引导", string, color, prefix))
    }
}
