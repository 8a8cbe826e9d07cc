/*
 * Maps each player UUID, stored as text, to one user string in the afdian_user table through
 * DatabaseManager's data source. Writes go through set, which looks the player up first and then
 * inserts or updates.
 */
package me.dallelin.capybara.data.table

import java.util.UUID

import me.dallelin.capybara.data.DatabaseManager
import me.dallelin.capybara.taboolib.module.database.ColumnTypeSQL
import me.dallelin.capybara.taboolib.module.database.Host
import me.dallelin.capybara.taboolib.module.database.SQL
import me.dallelin.capybara.taboolib.module.database.Table

class TableAfdianUser : SQLTable {

    override val table: Table<Host<SQL>, SQL> = Table("afdian_user", DatabaseManager.host) {
        add("player") {
            type(ColumnTypeSQL.VARCHAR, 36)
        }
        add("user") {
            type(ColumnTypeSQL.TEXT)
        }
    }

    /**
     * Yields the user column of the first matching row, or null when the player has no row.
     */
    fun get(owner: UUID) = table.select(DatabaseManager.dataSource) {
        where("player" eq owner.toString())
        limit(1)
    }.firstOrNull {
        getString("user")
    }

    operator fun set(player: UUID, user: String) {
        val exist = get(player) != null

        if (!exist) {
            table.insert(DatabaseManager.dataSource, "player", "user") {
                value(player.toString(), user)
            }
        } else update(player, user)
    }

    /**
     * Changes only rows whose player matches; with no such row nothing is written, which is why
     * set checks first.
     */
    fun update(player: UUID, user: String) {
        table.update(DatabaseManager.dataSource) {
            set("user", user)
            where("player" eq player.toString())
        }
    }

    /**
     * The empty select block adds no filter, so every row's user value is returned.
     */
    fun allUser(): List<String> {
        return table.select(DatabaseManager.dataSource) {

        }.map {
            getString("user")
        }
    }


}
