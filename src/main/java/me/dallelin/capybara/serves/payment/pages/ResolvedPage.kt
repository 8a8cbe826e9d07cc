/*
 * Shows a player a paged chest menu of their orders. The order list is read from the database on
 * an async task, and the menu is then built on the main thread. Each order pair becomes a chest
 * icon. '=' slots hold a border item, 'b' returns to the payment page, and 'p'/'n' turn pages. A
 * helper formats millisecond timestamps as date-time text.
 */
package me.dallelin.capybara.serves.payment.pages

import java.text.SimpleDateFormat
import java.util.Date
import me.dallelin.capybara.data.DatabaseManager
import me.dallelin.capybara.serves.payment.AfdianPayment
import me.dallelin.capybara.taboolib.common.platform.function.submit
import me.dallelin.capybara.taboolib.common.platform.function.submitAsync
import me.dallelin.capybara.taboolib.module.ui.openMenu
import me.dallelin.capybara.taboolib.module.ui.type.Linked
import me.dallelin.capybara.taboolib.platform.util.buildItem
import org.bukkit.Material
import org.bukkit.entity.Player

object ResolvedPage {

    fun openResolvedPage(player: Player) {
        // Orders are loaded off the main thread, the menu is opened back on it
        submitAsync {
            val list = DatabaseManager.tableAfdianPayment.allOrder(player.uniqueId)
            submit {
                player.openMenu<Linked<Pair<String, String>>>("所有已处理的订单") {
                    map(
                        "========b",
                        "         ",
                        "         ",
                        "         ",
                        "=======pn"
                    )
                    // Every space in the map is an element slot: three rows of nine, so each page
                    // holds 27 orders.
                    slots(getSlots(' '))
                    elements { list }
                    // Only the first value of each pair appears on the icon.
                    onGenerate { _, element, _, _ ->
                        buildItem(Material.CHEST) {
                            name = "&f商品名称:"
                            lore += "&7${element.first}"
                            colored()
                        }
                    }
                    set('=') { AfdianPayment.board }
                    set('b', AfdianPayment.back) {
                        PaymentPage.openPaymentPage(player)
                    }
                    setPreviousPage(getFirstSlot('p')) { _, _ -> AfdianPayment.previous }
                    setNextPage(getFirstSlot('n')) { _, _ -> AfdianPayment.next }
                }
            }
        }
    }

    fun Long.stampToDate(): String {
        // The pattern is applied in the JVM's default time zone.
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val date = Date(this)
        return simpleDateFormat.format(date)
    }

}
