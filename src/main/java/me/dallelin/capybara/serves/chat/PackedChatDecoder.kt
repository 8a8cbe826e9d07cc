/*
 * Shows chat packets from other sub-servers on this server. Each packet on the chat channel is
 * parsed from JSON once and its header and hover converted once. The body is then rebuilt for
 * every online player, so each receiver sees their own name highlighted and gets a bell and title
 * when another player names them. The item token becomes the shown item, and the console gets the
 * raw text.
 */
package me.dallelin.capybara.serves.chat

import me.dallelin.capybara.CapybaraMachinery
import me.dallelin.capybara.taboolib.module.chat.colored
import me.dallelin.capybara.taboolib.platform.util.onlinePlayers
import me.dallelin.capybara.utils.serializer.BukkitSerializer

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.TextReplacementConfig
import net.kyori.adventure.text.format.NamedTextColor
import net.kyori.adventure.text.format.TextColor
import net.kyori.adventure.text.minimessage.MiniMessage
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver
import net.kyori.adventure.text.minimessage.tag.standard.StandardTags
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer
import net.kyori.adventure.title.Title

import org.bukkit.Bukkit
import org.bukkit.Instrument
import org.bukkit.Note
import org.bukkit.entity.Player
import org.bukkit.inventory.ItemStack
import org.bukkit.plugin.messaging.PluginMessageListener

// 使用指定格式接收其他子服的消息并且输出给本服
class PackedChatDecoder: PluginMessageListener {

    /**
     * Resolved once on first use and applied as the base colour, so parts with their own colour,
     * such as the yellow name, keep it.
     */
    private val color by lazy { TextColor.fromHexString(ChatListener.CHAT_COLOR) }

    // Players' text may only colour and decorate: click, hover and the other tags stay plain text.
    private val playerMini = MiniMessage.builder().tags(TagResolver.resolver(StandardTags.color(), StandardTags.decorations(),
        StandardTags.gradient(), StandardTags.rainbow(), StandardTags.reset())).build()

    override fun onPluginMessageReceived(channel: String, who: Player, message: ByteArray) {
        if (channel != ChatListener.CHAT_CHANNEL) return

        // The bytes are decoded as UTF-8 text and mapped onto ChatMessagePacket with the shared
        // Gson.
        val packedMessage = CapybaraMachinery.gson.fromJson(String(message), ChatMessagePacket::class.java)

        val header = ChatListener.asAdventureComponent(packedMessage.header)
        val hover = ChatListener.asAdventureComponent(packedMessage.hover)

        // Each message is built per player because the name highlighting and the mention check
        // depend on the receiver.
        for (player in onlinePlayers) {

            val name = player.name

            // A leading "<mm>" marks MiniMessage text (formatting tags only) and is stripped; anything
            // else is read as legacy '&' codes. Either way this receiver's name is highlighted in yellow.
            val rawMessage = if (packedMessage.message.startsWith("<mm>"))
                playerMini.deserialize(packedMessage.message.substringAfter("<mm>").replace(name, "<yellow>$name</yellow>"))
            else
                LegacyComponentSerializer.legacySection().deserialize(packedMessage.message.replace(name, "&e$name&r").colored())

            // This is a substring test on the raw text, so a receiver named "Al" is also alerted
            // by "Alice". A player whose name equals the packet's player is not alerted.
            if (packedMessage.message.contains(name) && packedMessage.player != name) {
                player.playNote(player.location, Instrument.BELL, Note(1))
                player.showTitle(Title.title(
                    Component.text("@").color(NamedTextColor.YELLOW),
                    Component.text("有人在聊天中提及了你!")
                ))
            }

            // Swaps each literal show-item token for the packet item's display name, which carries
            // that item's own hover.
            val itemShow = TextReplacementConfig.builder()
                .matchLiteral(ChatListener.CHAT_SHOWITEM)
                .replacement(packedMessage.itemStack?.let { BukkitSerializer.toItemStack(it) }?.let { hover(it) })
                .build()

            val coloredMessage = rawMessage.color(color)

            // The message-wide hover is set before the item replacement, so the item part keeps
            // its own item hover.
            player.sendMessage(header.append(coloredMessage.hoverEvent(hover.asHoverEvent()).replaceText(itemShow)))
        }

        // The console gets the message text literally, so a leading <mm> or & codes appear as
        // typed.
        Bukkit.getConsoleSender().sendMessage(header.append(Component.text(packedMessage.message).color(color)))

    }

    private fun hover(stack: ItemStack): Component {
        return stack.displayName().hoverEvent(stack.asHoverEvent())
    }
}
