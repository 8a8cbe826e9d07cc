/*
 * Marks the crafting-table guide quest finished when a player places a crafting table while it is
 * their current quest. It then tells the player and refreshes their sidebar.
 */
package me.dallelin.capybara.serves.quest.impl.once

import me.dallelin.capybara.serves.quest.QuestDataController
import me.dallelin.capybara.serves.quest.data.PlayerQuest
import me.dallelin.capybara.serves.quest.impl.once.OnceContent.notify
import me.dallelin.capybara.taboolib.common.platform.event.SubscribeEvent

import org.bukkit.Material
import org.bukkit.entity.Player
import org.bukkit.event.block.BlockPlaceEvent

private const val PLACE_CRAFTTABLE = "place_crafttable"

object OnceListeners {

    @SubscribeEvent
    fun placeCraftTable(e: BlockPlaceEvent) {
        if (e.blockPlaced.type != Material.CRAFTING_TABLE) return
        val player = e.player
        val quest = QuestDataController.getQuests(player)
        // Only advances when this is the current quest; once it is recorded, later placements
        // return here.
        if (OnceContent.currently(quest) != PLACE_CRAFTTABLE) return

        // Recorded before done so that its currently check already sees this quest as finished and
        // picks the right message.
        quest.once.add(PLACE_CRAFTTABLE)
        done(player, quest, PLACE_CRAFTTABLE)

        ScoreboardDisplay.displayQuest(player, quest)
    }

    private fun done(player: Player, quest: PlayerQuest, id: String) {
        val content = OnceContent.onceQuest(id)!!
        if (OnceContent.currently(quest) == null) {
            player.notify("你已经完成了全部的新手引导!")
        } else {
            player.notify("${content.name}完成! 请查看下一个引导!")
        }
    }
}
