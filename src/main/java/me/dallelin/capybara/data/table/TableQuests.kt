/*
 * Stores each player's quest progress in one SQL row keyed by the player's UUID string. update
 * checks whether a row exists, then inserts or updates the daily, weekly, once and done columns,
 * with once encoded as JSON by Gson. get reads the row back and decodes the JSON columns into a
 * PlayerQuest. Both use DatabaseManager.dataSource and the table defined at the bottom.
 */
package me.dallelin.capybara.data.table

import com.google.gson.reflect.TypeToken
import me.dallelin.capybara.CapybaraMachinery.gson
import me.dallelin.capybara.data.DatabaseManager
import me.dallelin.capybara.serves.quest.data.GroupQuest
import me.dallelin.capybara.serves.quest.data.PlayerQuest
import me.dallelin.capybara.serves.quest.data.RewardQuest
import me.dallelin.capybara.taboolib.module.database.ColumnOptionSQL
import me.dallelin.capybara.taboolib.module.database.ColumnTypeSQL
import me.dallelin.capybara.taboolib.module.database.Table
import java.util.UUID

class TableQuests : SQLTable {

    /**
     * Keeps the full List<String> type, which a plain class reference loses to erasure, so Gson
     * can decode the once column.
     */
    @JvmField
    val listType = object : TypeToken<List<String>>() {}.type

    fun update(player: PlayerQuest) {

        // Only the user column is read here; have is null when no row matches, which sends the
        // call to insert instead of update.
        val have = table.select(DatabaseManager.dataSource) {
            where("user" eq player.uuid.toString())
            rows("user")
        }.firstOrNull { getString("user") }

        if (have == null) {
            table.insert(DatabaseManager.dataSource, "user", "daily", "weekly", "once", "done") {
                value(
                    player.uuid.toString(), player.daily.toJson(), player.weekly.toJson(), gson.toJson(player.once), player.done
                )
            }
        } else {
            table.update(DatabaseManager.dataSource) {
                where("user" eq player.uuid.toString())
                set("daily", player.daily.toJson())
                set("weekly", player.weekly.toJson())
                set("once", gson.toJson(player.once))
                set("done", player.done)
            }
        }
    }

    /**
     * When no row exists, returns a fresh PlayerQuest with an empty once list and two GroupQuest
     * values built from 0, an empty map and empty rewards.
     */
    operator fun get(player: UUID): PlayerQuest {
        return table.select(DatabaseManager.dataSource) {
            where("user" eq player.toString())
        }.firstOrNull {
            PlayerQuest(
                player, gson.fromJson(getString("once"), listType),
                gson.fromJson(getString("daily"), GroupQuest::class.java),
                gson.fromJson(getString("weekly"), GroupQuest::class.java),
                getString("done")
            )
        } ?: PlayerQuest(player, arrayListOf(), GroupQuest(0, HashMap(), RewardQuest(listOf(), listOf())), GroupQuest(0, HashMap(), RewardQuest(listOf(), listOf())))
    }

    override val table = Table("quest", DatabaseManager.host) {
        add("user") {
            // 36 characters holds a hyphenated UUID string, and KEY marks this column as the table
            // key.
            type(ColumnTypeSQL.VARCHAR, 36) {
                options(ColumnOptionSQL.KEY)
            }
        }

        add("daily") {
            type(ColumnTypeSQL.TEXT)
        }
        add("weekly") {
            type(ColumnTypeSQL.TEXT)
        }
        add("once") {
            type(ColumnTypeSQL.TEXT)
        }
        add("done") {
            type(ColumnTypeSQL.VARCHAR, 16)
        }
    }
}
