/*
 * Shows each player's current guide quest on a sidebar, keyed by player name. The sidebar is
 * rebuilt when quest data loads and on teleport, but only while a quest remains, and it is closed
 * when the player quits.
 */
package me.dallelin.capybara.serves.quest.impl.once

import me.dallelin.capybara.CapybaraMachinery
import net.megavex.scoreboardlibrary.api.sidebar.Sidebar
import me.dallelin.capybara.mini
import me.dallelin.capybara.serves.quest.QuestDataController
import me.dallelin.capybara.serves.quest.QuestDataController.PlayerQuestLoadedEvent
import me.dallelin.capybara.serves.quest.data.PlayerQuest
import me.dallelin.capybara.taboolib.common.platform.event.EventPriority
import me.dallelin.capybara.taboolib.common.platform.event.SubscribeEvent

import net.kyori.adventure.text.Component

import org.bukkit.entity.Player
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.event.player.PlayerTeleportEvent

object ScoreboardDisplay {

    private val sideBar = hashMapOf<String, Sidebar>()

    @SubscribeEvent
    fun e(e: PlayerQuestLoadedEvent) {
        if (OnceContent.currently(e.quest) == null) return
        displayQuest(e.player, e.quest)
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    fun e(e: PlayerTeleportEvent) {
        val playerQuest = QuestDataController.getQuests(e.player)
        if (OnceContent.currently(playerQuest) == null) return
        displayQuest(e.player, playerQuest)
    }

    @SubscribeEvent
    fun e(e: PlayerQuitEvent) {
        // Closing on quit also drops the map entry, so no sidebar stays stored under an offline
        // player's name.
        sideBar.remove(e.player.name)?.close()
    }

    fun displayQuest(player: Player, quest: PlayerQuest) {
        // Closing any existing sidebar first keeps one per player, and returning below after that
        // removes it once every quest is done.
        sideBar.remove(player.name)?.close()

        val currently = OnceContent.currently(quest) ?: return
        val onceQuest = OnceContent.onceQuest(currently)
        onceQuest?.let {
            val bar = CapybaraMachinery.scoreboardLibrary.createSidebar().apply {
                var line = 0

                title(mini("<color:#e6dbc4><b>引导"))
                line(line, Component.empty())
                line++

                it.name.chunked(4).forEach {
                    line(line, Component.text(it))
                    line++
                }

                line(line, Component.empty())
                line++

                line(line, mini("<color:#f1e1b0>/ʜᴏᴡᴛᴏ"))
            }

            bar.addPlayer(player)
            sideBar[player.name] = bar
        }
    }
}
