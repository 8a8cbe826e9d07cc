/*
 * Caches each online player's quest data by UUID. On join, the data is read from the database off
 * the main thread, then a loaded event is fired back on the main thread. On quit, the cached entry
 * is removed and written back.
 */
package me.dallelin.capybara.serves.quest

import me.dallelin.capybara.data.DatabaseManager
import me.dallelin.capybara.serves.quest.data.PlayerQuest
import me.dallelin.capybara.taboolib.common.platform.event.SubscribeEvent
import me.dallelin.capybara.taboolib.common.platform.function.submit
import me.dallelin.capybara.taboolib.common.platform.function.submitAsync
import me.dallelin.capybara.taboolib.platform.type.BukkitProxyEvent
import org.bukkit.entity.Player
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerQuitEvent
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object QuestDataController {

    /**
     * Concurrent map because the async join task writes it while main-thread handlers read and
     * remove entries.
     */
    internal val players = ConcurrentHashMap<UUID, PlayerQuest>()

    @SubscribeEvent
    fun e(e: PlayerJoinEvent) {
        val uuid = e.player.uniqueId
        submitAsync {
            val quests = DatabaseManager.tableQuests[uuid]

            // Skips storing when an entry already exists or the player left before the read
            // finished, so a late load cannot revive data after quit.
            if (!players.containsKey(uuid) && e.player.isOnline) {
                players[uuid] = quests
            }

            // Back on the main thread; the event fires only when an entry exists.
            submit {
                players[uuid]?.let { PlayerQuestLoadedEvent(e.player, it).call() }
            }
        }
    }

    @SubscribeEvent
    fun e(e: PlayerQuitEvent) {
        // Saves only entries that were actually cached.
        players.remove(e.player.uniqueId)?.let {
            DatabaseManager.tableQuests.update(it)
        }
    }

    class PlayerQuestLoadedEvent(val player: Player, val quest: PlayerQuest) : BukkitProxyEvent()

    fun getQuests(player: Player): PlayerQuest {
        /**
         * Falls back to a direct database read without caching it.
         */
        return players[player.uniqueId] ?: DatabaseManager.tableQuests[player.uniqueId]
    }
}
