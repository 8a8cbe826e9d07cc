/*
 * Defines the chat packet that ChatListener sends. It holds the player name, the raw message, the
 * header and hover text already rendered to Adventure JSON with placeholders filled, and the shown
 * item as Base64 or null.
 */
package me.dallelin.capybara.serves.chat

import me.dallelin.capybara.CapybaraMachinery
import me.dallelin.capybara.taboolib.platform.compat.replacePlaceholder
import me.dallelin.capybara.utils.serializer.BukkitSerializer

import org.bukkit.entity.Player
import org.bukkit.inventory.ItemStack

data class ChatMessagePacket(
    val player: String,
    val message: String,
    val header: String,
    val hover: String,
    val itemStack: String?
) {

    fun toJson(): String {
        return CapybaraMachinery.gson.toJson(this)
    }

}

/**
 * Placeholders are replaced before mini parses the text, so their output is also read as markup,
 * while the message is left untouched.
 */
fun buildChatMessagePacket(player: Player, message: String, itemStack: ItemStack?): ChatMessagePacket {
    // with(ChatListener) brings the member extension asAdventureJson and the CHAT_ values into
    // scope.
    return with(ChatListener) {
        ChatMessagePacket(
            player.name,
            message,
            CHAT_HEADER.replacePlaceholder(player).asAdventureJson(),
            CHAT_HOVER.replacePlaceholder(player).asAdventureJson(),
            itemStack?.let(BukkitSerializer::toBase64)
        )
    }
}
