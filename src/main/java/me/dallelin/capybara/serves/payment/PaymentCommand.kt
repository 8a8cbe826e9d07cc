/*
 * Registers a player-only command with one alias when the plugin enables, routing each branch to
 * the payment page, the database or an item-holding menu. The bare command opens the payment page,
 * and "account" prints the player's bound account or fallback text when none is stored.
 * "makecommodity <arg>" saves the main-hand item as a new commodity keyed by arg. "setcommodity
 * <arg>" opens a six-row chest whose items, on close, are written as that commodity's kit.
 */
package me.dallelin.capybara.serves.payment

import me.dallelin.capybara.data.DatabaseManager
import me.dallelin.capybara.serves.payment.pages.PaymentPage
import me.dallelin.capybara.taboolib.common.LifeCycle
import me.dallelin.capybara.taboolib.common.platform.Awake
import me.dallelin.capybara.taboolib.common.platform.command.PermissionDefault
import me.dallelin.capybara.taboolib.common.platform.command.command
import me.dallelin.capybara.taboolib.common.platform.function.submitAsync
import me.dallelin.capybara.taboolib.module.ui.openMenu
import me.dallelin.capybara.taboolib.module.ui.type.Stored
import org.bukkit.entity.Player

object PaymentCommand {

    /**
     * The annotation defers registration to the ENABLE life cycle stage.
     */
    @Awake(LifeCycle.ENABLE)
    fun reg() {
        command(
            name = "afdian",
            aliases = listOf("payment"),
            permissionDefault = PermissionDefault.TRUE
        ) {
            execute<Player> { sender, _, _ ->
                PaymentPage.openPaymentPage(sender)
            }

            literal("account") {
                execute<Player> { sender, _, _ ->
                    AfdianPayment.notify(sender, "你当前绑定的爱发电帐号如下:")
                    AfdianPayment.notify(
                        sender,
                        "<gray>${DatabaseManager.tableAfdianUser.get(sender.uniqueId) ?: "未绑定"}"
                    )
                }
            }

            literal(
                "makecommodity",
                permission = "afdian.makecommodity"
            ) {
                dynamic {
                    execute<Player> { sender, _, arg ->
                        DatabaseManager.tableAfdianCommodity.insert(arg, sender.inventory.itemInMainHand)
                        AfdianPayment.notify(sender, "成功上架新的商品, 请在数据库继续完成配置!")
                    }
                }
            }

            literal(
                "setcommodity",
                permission = "afdian.setcommodity"
            ) {
                dynamic {
                    execute<Player> { sender, _, arg ->
                        val title = "商品 $arg 的礼包内容"

                        sender.openMenu<Stored>(title) {
                            handLocked(false)

                            rows(6)

                            rule {
                                // Accepting every slot from 0 to 53 lets the full 54-slot grid
                                // hold kit items.
                                checkSlot(0..53) { _, _ -> true }
                                firstSlot { _, _ -> 0 }
                            }

                            // Save the remaining items as the kit contents once the menu is closed
                            onClose {
                                // Empty slots come back as null and are dropped, so 3 filled slots
                                // out of 54 give a list of 3.
                                val contents = it.inventory.contents.filterNotNull()

                                // The database write runs asynchronously, using the list gathered
                                // just before.
                                submitAsync {
                                    DatabaseManager.tableAfdianCommodity.setKits(arg, contents)
                                    AfdianPayment.notify(sender, "成功设置商品 $arg 的礼包内容")
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
