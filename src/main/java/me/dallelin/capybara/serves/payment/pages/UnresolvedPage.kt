/*
 * Shows a player the paid orders they have not yet claimed and lets them claim one for its item
 * kits. Database reads and writes run in async tasks, while opening the menu and giving items run
 * in sync tasks. Each element is a plan name paired with an order number. A claim re-checks the
 * database before it records the order and hands over the kits.
 */
package me.dallelin.capybara.serves.payment.pages

import me.dallelin.capybara.data.DatabaseManager
import me.dallelin.capybara.serves.afdian.AfdianQuery
import me.dallelin.capybara.serves.payment.AfdianPayment
import me.dallelin.capybara.taboolib.common.platform.function.submit
import me.dallelin.capybara.taboolib.common.platform.function.submitAsync
import me.dallelin.capybara.taboolib.module.ui.openMenu
import me.dallelin.capybara.taboolib.module.ui.type.Linked
import me.dallelin.capybara.taboolib.platform.util.buildItem
import me.dallelin.capybara.taboolib.platform.util.giveItem
import org.bukkit.Material
import org.bukkit.entity.Player

object UnresolvedPage {

    fun openUnresolvedPage(player: Player) {
        submitAsync {
            // 准备数据
            val resolved = DatabaseManager.tableAfdianPayment.allTimes(player.uniqueId)
            // With no stored user row, the task ends and no menu opens.
            val user = DatabaseManager.tableAfdianUser.get(player.uniqueId) ?: return@submitAsync
            // Keep only plans whose order number has not been claimed yet
            val unresolved =
                AfdianQuery.queryUserPlans(user)
                    .filter { record -> !resolved.filter { it.second == record.first }.map { it.first }.contains(record.second.toString()) }

            // The menu is built in a sync task after the async lookup has finished.
            submit {
                player.openMenu<Linked<Pair<String, Int>>>("已支付但未领取的订单") {
                    map(
                        "========b",
                        "         ",
                        "         ",
                        "        x",
                        "=======pn"
                    )
                    // Only the blank cells hold elements: 0 in row one, 9 in each of the next two
                    // rows and 8 in row four, so 26 orders fit on each page.
                    slots(getSlots(' '))
                    elements { unresolved }
                    onGenerate { _, element, _, _ ->
                        buildItem(Material.CHEST) {
                            name = "&f商品名称:"
                            lore.add("&7${element.first}")
                            lore.add(" ")
                            lore.add("&e点击领取订单")
                            colored()
                        }
                    }
                    set('=') { AfdianPayment.board }
                    set('x') { AfdianPayment.services }
                    set('b', AfdianPayment.back) {
                        PaymentPage.openPaymentPage(player)
                    }
                    setPreviousPage(getFirstSlot('p')) { _, _ -> AfdianPayment.previous }
                    setNextPage(getFirstSlot('n')) { _, _ -> AfdianPayment.next }
                    // The inventory closes before the async claim, so the stale menu cannot be
                    // clicked again while the claim runs.
                    onClick { _, element ->
                        player.closeInventory()
                        submitAsync {
                            val kits = DatabaseManager.tableAfdianCommodity.getKits(element.first)
                            // Nothing is recorded on this path, so the order still shows up the
                            // next time the page opens.
                            if (kits.isEmpty()) {
                                AfdianPayment.notify(player, "领取失败, 这个商品的礼包不存在!")
                                return@submitAsync
                            }

                            // This re-reads the claimed order numbers for this plan, so an order
                            // already claimed since the menu was built is refused.
                            if (DatabaseManager.tableAfdianPayment.allTimes(player.uniqueId, element.first).contains(element.second.toString())) {
                                AfdianPayment.notify(player, "领取失败, 此订单已经被领取过了!")
                                return@submitAsync
                            }

                            // The order is marked as claimed before the kits are handed over in
                            // the sync task below.
                            DatabaseManager.tableAfdianPayment.resolvedPayment(player.uniqueId, element.first, element.second.toString())
                            submit {
                                kits.forEach {
                                    player.giveItem(it)
                                }
                                AfdianPayment.notify(player, "成功领取此订单中的内容!")
                            }
                        }
                    }
                }
            }
        }
    }
}
