/*
 * Gives each table wrapper a shared createTable that builds its declared schema against the
 * DatabaseManager data source.
 */
package me.dallelin.capybara.data.table

import me.dallelin.capybara.data.DatabaseManager
import me.dallelin.capybara.taboolib.module.database.Host
import me.dallelin.capybara.taboolib.module.database.SQL
import me.dallelin.capybara.taboolib.module.database.Table

interface SQLTable {

    val table: Table<Host<SQL>, SQL>

    fun createTable() {
        table.createTable(DatabaseManager.dataSource)
    }

}
