/*
 * Stores and reads payment records in a three-column SQL table, where each row links a customer
 * UUID string to a plan and a time, both kept as text. Every read filters by customer and maps the
 * result rows to strings or pairs, and resolvedPayment adds one row. All queries run through
 * DatabaseManager's data source against the table bound to its host.
 */
package me.dallelin.capybara.data.table

import me.dallelin.capybara.data.DatabaseManager
import me.dallelin.capybara.taboolib.module.database.ColumnTypeSQL
import me.dallelin.capybara.taboolib.module.database.Host
import me.dallelin.capybara.taboolib.module.database.SQL
import me.dallelin.capybara.taboolib.module.database.Table
import java.util.UUID

class TableAfdianPayment : SQLTable {

    override val table: Table<Host<SQL>, SQL> = Table("afdian_payment", DatabaseManager.host) {
        add("customer") {
            // Length 36 fits UUID.toString(), which gives 32 hex digits plus four hyphens.
            type(ColumnTypeSQL.VARCHAR, 36)
        }
        add("plan") {
            type(ColumnTypeSQL.TEXT)
        }
        add("time") {
            type(ColumnTypeSQL.TEXT)
        }
    }

    fun allPlans(customer: UUID) : List<String> {
        return table.select(DatabaseManager.dataSource) {
            where("customer" eq customer.toString())
        }.map { getString("plan") }
    }

    /**
     * Pairs come out as (time, plan), the reverse of allOrder.
     */
    fun allTimes(customer: UUID) : List<Pair<String, String>> {
        return table.select(DatabaseManager.dataSource) {
            where("customer" eq customer.toString())
        }.map { getString("time") to getString("plan") }
    }

    /**
     * Returns only times from rows matching both the customer and the plan.
     */
    fun allTimes(customer: UUID, plan: String): List<String> {
        return table.select(DatabaseManager.dataSource) {
            where {
                "customer" eq customer.toString()
                "plan" eq plan
            }
        }.map { getString("time") }
    }

    fun allOrder(customer: UUID): List<Pair<String, String>> {
        return table.select(DatabaseManager.dataSource) {
            where("customer" eq customer.toString())
        }.map { getString("plan") to getString("time") }
    }

    /**
     * Each call inserts a new row without checking for an existing one, so repeating the same
     * values stores duplicates.
     */
    fun resolvedPayment(customer: UUID, plan: String, time: String) {
        table.insert(DatabaseManager.dataSource, arrayOf("customer", "plan", "time")) {
            value(customer.toString(), plan, time)
        }
    }
}
