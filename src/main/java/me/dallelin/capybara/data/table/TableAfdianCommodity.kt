/*
 * Stores purchasable commodities in the afdian_commodity table, looked up by name, with icon and
 * kit items saved as Base64 text through BukkitSerializer. A commodity is first added with insert,
 * which leaves url and price empty and kits unset. setKits later fills in the kit column for that
 * name. all reads every row back into Commodity objects, and getKits decodes the kit list of one
 * name. Every call goes through DatabaseManager.dataSource, so createTable must have run first.
 */
package me.dallelin.capybara.data.table

import me.dallelin.capybara.data.DatabaseManager
import me.dallelin.capybara.serves.payment.objects.Commodity
import me.dallelin.capybara.taboolib.module.database.ColumnTypeSQL
import me.dallelin.capybara.taboolib.module.database.Host
import me.dallelin.capybara.taboolib.module.database.SQL
import me.dallelin.capybara.taboolib.module.database.Table
import me.dallelin.capybara.utils.serializer.BukkitSerializer
import org.bukkit.inventory.ItemStack

class TableAfdianCommodity: SQLTable {

    override val table: Table<Host<SQL>, SQL> = Table("afdian_commodity", DatabaseManager.host) {
        add("name") { type(ColumnTypeSQL.TEXT) }
        add("url") { type(ColumnTypeSQL.TEXT) }
        add("price") { type(ColumnTypeSQL.TEXT) }
        add("icon") { type(ColumnTypeSQL.TEXT) }
        add("kits") { type(ColumnTypeSQL.TEXT) }
    }

    fun all(): List<Commodity> {
        return table.select(DatabaseManager.dataSource) {}
            .map {
                // Arguments go in icon, price, url, name order, unlike the column order.
                Commodity(
                    BukkitSerializer.toItemStack(getString("icon")),
                    getString("price"),
                    getString("url"),
                    getString("name")
                )
            }
    }

    fun getKits(name: String): List<ItemStack> {
        return table.select(DatabaseManager.dataSource) {
            where(eq("name", name))
        }.firstOrNull {
            // Unreadable or missing kit data yields no kits
            try {
                BukkitSerializer.toItemStacks(getString("kits"))
            } catch (e: Exception) {
                emptyList()
            }
        } ?: emptyList()
    }

    fun insert(name: String, icon: ItemStack) {
        table.insert(DatabaseManager.dataSource, "name", "icon", "url", "price") {
            value(
                name, BukkitSerializer.toBase64(icon),
                "", ""
            )
        }
    }

    fun setKits(name: String, kits: List<ItemStack>) {
        // Rewrites kits on every row with this name; a name with no row changes nothing.
        table.update(DatabaseManager.dataSource) {
            set("kits", BukkitSerializer.toBase64(kits))
            where { eq("name", name) }
        }
    }

}
