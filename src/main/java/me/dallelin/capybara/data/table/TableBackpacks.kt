/*
 * Stores each backpack as one row keyed by its pack ID, holding its owner, a dirty marker and its
 * contents as JSON. createBackpack inserts the row without a dirty marker, saveItem rewrites its
 * data, and markAsDirty and unMark set or clear the marker. getPackByID reads the contents back
 * only when both the ID and the marker match, decoding the JSON into a list of strings.
 */
package me.dallelin.capybara.data.table

import com.google.gson.reflect.TypeToken
import me.dallelin.capybara.CapybaraMachinery
import me.dallelin.capybara.data.DatabaseManager
import me.dallelin.capybara.serves.backpack.objects.BackpackItem
import me.dallelin.capybara.taboolib.module.database.ColumnOptionSQL
import me.dallelin.capybara.taboolib.module.database.ColumnTypeSQL
import me.dallelin.capybara.taboolib.module.database.Host
import me.dallelin.capybara.taboolib.module.database.SQL
import me.dallelin.capybara.taboolib.module.database.Table
import java.lang.reflect.Type
import java.util.UUID

class TableBackpacks : SQLTable {

    override val table: Table<Host<SQL>, SQL> = Table("backpacks", DatabaseManager.host) {
        add("packid") {
            type(ColumnTypeSQL.VARCHAR, 36) {
                options(ColumnOptionSQL.KEY)
            }
        }
        add("owner") { type(ColumnTypeSQL.VARCHAR, 36) }
        add("dirty") { type(ColumnTypeSQL.VARCHAR, 36) }
        add("data") { type(ColumnTypeSQL.MEDIUMTEXT) }
    }

    /**
     * Gson needs this captured type to decode the JSON array into a List<String>, because generic
     * types are erased at runtime.
     */
    private val listType: Type = object : TypeToken<List<String>>() {}.type

    fun getPackByID(packId: UUID, dirty: String?): List<String>? {
        return table.select(DatabaseManager.dataSource) {
            where {
                "packid" eq packId.toString()
                "dirty" eq dirty
            }
        }.firstOrNull {
            // Only the first matching row is decoded; with no match the result is null.
            CapybaraMachinery.gson.fromJson(getString("data"), listType)
        }
    }

    fun markAsDirty(packId: UUID, dirty: String) {
        table.update(DatabaseManager.dataSource) {
            where("packid" eq packId.toString())
            set("dirty", dirty)
        }
    }

    fun unMark(packId: UUID) {
        table.update(DatabaseManager.dataSource) {
            where("packid" eq packId.toString())
            set("dirty", null)
        }
    }

    fun saveItem(backpackItem: BackpackItem) {
        table.update(DatabaseManager.dataSource) {
            where("packid" eq backpackItem.packid.toString())
            set("data", backpackItem.asJson())
        }
    }

    fun createBackpack(backpackItem: BackpackItem, owner: UUID) {
        // The dirty column is left out, so a new row starts unmarked.
        table.insert(DatabaseManager.dataSource, "packid", "owner", "data") {
            value(backpackItem.packid.toString(), owner.toString(), backpackItem.asJson())
        }
    }
}
