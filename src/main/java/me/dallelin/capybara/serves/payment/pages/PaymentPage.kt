/*
 * Shows a paged chest menu of donation commodities. The player's binding and the commodity list
 * are read off the main thread, then the menu is built on the main thread. Commodities fill the
 * layout's blank slots. Unbound players see a placeholder item in each of those slots. The name
 * tag starts a chat-driven binding flow that validates the typed id, refuses ids already bound,
 * stores it and reopens this page. Clicking a commodity while bound prints its payment link and
 * name in chat.
 */
package me.dallelin.capybara.serves.payment.pages

import me.dallelin.capybara.data.DatabaseManager
import me.dallelin.capybara.exec
import me.dallelin.capybara.mini
import me.dallelin.capybara.serves.payment.AfdianPayment
import me.dallelin.capybara.serves.payment.objects.Commodity
import me.dallelin.capybara.taboolib.common.platform.function.submit
import me.dallelin.capybara.taboolib.common.platform.function.submitAsync
import me.dallelin.capybara.taboolib.module.ui.openMenu
import me.dallelin.capybara.taboolib.module.ui.type.Linked
import me.dallelin.capybara.taboolib.platform.util.buildItem
import me.dallelin.capybara.taboolib.platform.util.cancelNextChat
import me.dallelin.capybara.taboolib.platform.util.nextChat
import me.dallelin.capybara.utils.SoundUtils
import org.bukkit.Material
import org.bukkit.entity.Player

object PaymentPage {

    fun openPaymentPage(player: Player) {
        submitAsync {
            // Both values are read once per opening, so the status line and item choices only
            // change when the page is opened again, which is why a successful bind reopens it.
            val user = DatabaseManager.tableAfdianUser.get(player.uniqueId)
            val commodity = DatabaseManager.tableAfdianCommodity.all()
            val status = if (user != null) "&a已绑定" else "&c未绑定"
            // The menu is opened inside submit because Bukkit inventory calls belong on the main
            // server thread, while the database reads above ran asynchronously.
            submit { player.openMenu<Linked<Commodity>>("捐助商城") {
                map(
                    "========m",
                    "b=       ",
                    "y=       ",
                    "d=       ",
                    "=======pn",
                )

                // Element slots are the spaces in the layout: seven in each of the three middle
                // rows, so each page holds 21 commodities.
                slots(getSlots(' '))
                elements { commodity }
                // When there is no binding, every slot shows the same unbind item instead of the
                // commodity.
                onGenerate { _, element, _, _ -> if (user != null) element.toItemStack() else AfdianPayment.unbind }
                set('=') { AfdianPayment.board }
                set('b', buildItem(Material.NAME_TAG) {
                    name = "&f你的爱发电帐号"
                    lore += "&7目前状态: $status"
                    lore += " "
                    lore += "&e单击绑定/换绑"
                    colored()
                }) {
                    player.closeInventory()
                    // Any earlier pending chat capture is dropped so only the handler registered
                    // below receives the next line.
                    player.cancelNextChat()
                    AfdianPayment.bindHelpMessage(player)
                    // The next chat line the player sends is taken as the account id to bind
                    player.nextChat {
                        submitAsync {
                            // The id must be non-empty, contain only lowercase letters and digits,
                            // and be longer than 24 characters. A 25-character lowercase hex
                            // string passes, while any uppercase letter or a 24-character id
                            // fails.
                            if (isAlphaNumeric(it) && it.length > 24) {
                                // Every stored id is loaded and compared exactly before the new
                                // one is written for this player.
                                if (DatabaseManager.tableAfdianUser.allUser().contains(it)) {
                                    AfdianPayment.notify(player, "这个帐号已经被其他人绑定过了!")
                                } else {
                                    DatabaseManager.tableAfdianUser[player.uniqueId] = it
                                    AfdianPayment.notify(player, "成功绑定你的爱发电帐号! <gray>($it)")
                                    openPaymentPage(player)
                                }
                            } else {
                                AfdianPayment.notify(player, "输入的用户ID有误, 绑定帐号失败!")
                            }
                        }
                    }
                }
                set('y', AfdianPayment.resolved) {
                    ResolvedPage.openResolvedPage(player)
                }
                set('d', AfdianPayment.unresolved) {
                    UnresolvedPage.openUnresolvedPage(player)
                }
                set('m', AfdianPayment.back) {
                    player.exec("cd")
                }
                // Paging buttons go in the first slot marked p or n.
                setPreviousPage(getFirstSlot('p')) { _, _ -> AfdianPayment.previous }
                setNextPage(getFirstSlot('n')) { _, _ -> AfdianPayment.next }
                onClick { _, element ->
                    player.closeInventory()
                    // For an unbound player a click only closes the inventory.
                    if (user != null) {
                        with(SoundUtils) { player.pong() }
                        player.sendMessage("<newline><newline><newline><newline>".mini())
                        player.sendMessage(" <color:${AfdianPayment.color}><b>为选定的商品付款:</b></color><newline>".mini())
                        player.sendMessage("   <white>点击打开下方链接并支付 <gray>(月份请填写一个月)".mini())
                        player.sendMessage("   <white><click:open_url:'${element.url}'>https://afdian.net/order/create</click>".mini())
                        player.sendMessage("   <white>完成支付后, 重新进入界面左侧的末影箱查看订单<newline>".mini())
                        player.sendMessage("   <color:${AfdianPayment.color}>商品名称</color>".mini())
                        player.sendMessage("   <gray>${element.display}</gray><newline>".mini())
                    }
                }
            } }
        }
    }

    private fun isAlphaNumeric(input: String): Boolean {
        // matches needs the whole string to fit, and + rejects the empty string.
        val pattern = "^[a-z0-9]+$".toRegex()
        return pattern.matches(input)
    }
}
