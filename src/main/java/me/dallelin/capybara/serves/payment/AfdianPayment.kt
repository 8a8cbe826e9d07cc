/*
 * Holds the shared look of the donation menus: a chat notifier in one fixed colour, prebuilt item
 * stacks used as buttons and filler, and a chat guide for binding an account. Eager stacks are
 * built once when the object first loads. The next and previous stacks are built on first use.
 * Callers share these instances rather than getting fresh copies.
 */
package me.dallelin.capybara.serves.payment

import java.util.UUID

import me.dallelin.capybara.mini
import me.dallelin.capybara.taboolib.platform.util.ItemBuilder
import me.dallelin.capybara.taboolib.platform.util.buildItem
import me.dallelin.capybara.utils.SoundUtils
import me.dallelin.capybara.utils.buildMessage
import me.dallelin.capybara.utils.whiteColorCode

import org.bukkit.Material
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player
import org.bukkit.inventory.ItemStack

object AfdianPayment {

    /**
     * The same hex colour feeds both the prefix used by notify and the colour tags in
     * bindHelpMessage, so changing it recolours both.
     */
    val color = "#b89dee"
    private val prefix = whiteColorCode(color)
    /**
     * The text goes through buildMessage with a fixed category label, this colour and the prefix
     * computed once at load.
     */
    fun notify(sender: CommandSender, string: String) = sender.sendMessage(buildMessage("捐助", string, color, prefix))

    /**
     * randomUUID runs only once, when this val initializes, so the head keeps one profile id until
     * the object is loaded again.
     */
    val resolved: ItemStack = buildItem(Material.PLAYER_HEAD) {
        skullTexture = ItemBuilder.SkullTexture(
            "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNmY2OGQ1MDliNWQxNjY5Yjk3MWRkMWQ0ZGYyZTQ3ZTE5YmNiMWIzM2JmMWE3ZmYxZGRhMjliZmM2ZjllYmYifX19",
            UUID.randomUUID()
        )

        name = "&f所有已处理的订单"
        lore += " "
        lore += "&e单击打开"

        colored()
    }

    val unresolved: ItemStack = buildItem(Material.PLAYER_HEAD) {
        skullTexture = ItemBuilder.SkullTexture(
            "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYTZjYzQ4NmMyYmUxY2I5ZGZjYjJlNTNkZDlhM2U5YTg4M2JmYWRiMjdjYjk1NmYxODk2ZDYwMmI0MDY3In19fQ==",
            UUID.randomUUID()
        )

        name = "&f已支付但未领取的订单"
        lore += " "
        lore += "&e单击打开"

        colored()
    }

    /**
     * Lazy delegation builds the feather on first access and returns that same stack afterwards.
     */
    val next: ItemStack by lazy {
        buildItem(Material.FEATHER) {
            name = "&f下一页"
            colored()
        }
    }

    val previous: ItemStack by lazy {
        buildItem(Material.FEATHER) {
            name = "&f上一页"
            colored()
        }
    }

    /**
     * The name is a single space and is not colored, since there are no colour codes to translate.
     */
    val board: ItemStack = buildItem(Material.BLACK_STAINED_GLASS_PANE) {
        name = " "
    }

    val back: ItemStack = buildItem(Material.CLOCK) {
        name = "&x&d&d&c&a&5&7返回上一菜单"
        colored()
    }

    val services: ItemStack = buildItem(Material.COMPASS) {
        name = "&c没有出现已购买的商品?"
        lore += "&7请加群联系管理员"
        lore += "&7我们将尽快为您解决问题"
        // An empty lore entry shows as a blank line before the contact line.
        lore += ""
        lore += "&fQQ群号: 123456789"

        colored()
    }

    val unbind: ItemStack = buildItem(Material.BARRIER) {
        name = "&c暂未绑定爱发电账户"
        lore += "&7请在左侧命名牌完成绑定后购买"
        colored()
    }

    /**
     * Plays the pong sound first, then sends each line separately through mini. The leading
     * newlines push older chat out of view, and the click tags make the addresses open when
     * clicked.
     */
    fun bindHelpMessage(p: Player) {
        with(SoundUtils) { p.pong() }
        p.sendMessage(mini("<newline><newline><newline><newline>"))
        p.sendMessage(mini(" <color:$color><b>爱发电帐号绑定指南:</b></color><newline>"))
        p.sendMessage(mini("   <white>打开并登录爱发电 <click:open_url:'https://afdian.net/'>https://afdian.net/</click>"))
        p.sendMessage(mini("   <white>完成后, 进入 <click:open_url:'https://afdian.net/dashboard/dev'>https://afdian.net/dashboard/dev</click>"))
        p.sendMessage(mini("   <white>将此页面中的 \"user_id\" 在聊天框输入并发送即可完成绑定<newline>"))
        p.sendMessage(mini("   <color:$color>一个输入例子</color>"))
        p.sendMessage(mini("   <gray>85125558476411ea9a3122540025c377</gray><newline>"))
    }

}
