/*
 * Takes over player chat by packing each message into a JSON packet and sending it over the
 * capybara:chat plugin channel, so the server does not broadcast it itself. The packet carries the
 * header, the hover text and an optional shown item. On enable the channel is registered for both
 * directions, and incoming data is handed to PackedChatDecoder. The config-backed header, color
 * and hover strings are read lazily on first use and then kept, so later config changes do not
 * affect them.
 */
package me.dallelin.capybara.serves.chat

import me.dallelin.capybara.CapybaraMachinery
import me.dallelin.capybara.mini
import me.dallelin.capybara.serves.chat.event.PlayerChatShowItemEvent
import me.dallelin.capybara.taboolib.common.LifeCycle
import me.dallelin.capybara.taboolib.common.platform.Awake
import me.dallelin.capybara.taboolib.common.platform.event.EventPriority
import me.dallelin.capybara.taboolib.common.platform.event.SubscribeEvent

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer

import org.bukkit.Bukkit
import org.bukkit.event.player.AsyncPlayerChatEvent

object ChatListener {

    const val CHAT_CHANNEL = "capybara:chat"
    const val CHAT_SHOWITEM = "[i]"

    val CHAT_HEADER by lazy { CapybaraMachinery.chatConfig.getString("chat", "<%player_name%> ")!! }
    val CHAT_COLOR by lazy { CapybaraMachinery.chatConfig.getString("color.message", "#fcf9f3")!! }
    val CHAT_HOVER by lazy { CapybaraMachinery.chatConfig.getString("hover", "<gray>%server_time_hh:mm:ss%</gray>")!! }

    @Awake(LifeCycle.ENABLE)
    fun reg() {
        Bukkit.getMessenger().registerOutgoingPluginChannel(CapybaraMachinery.plugin, CHAT_CHANNEL)
        Bukkit.getMessenger().registerIncomingPluginChannel(CapybaraMachinery.plugin, CHAT_CHANNEL, PackedChatDecoder())
    }

    /**
     * Runs at MONITOR after other listeners, and skips chats they already cancelled. Cancelling
     * the event at the end stops the normal broadcast once the packet has been sent.
     */
    @SubscribeEvent(EventPriority.MONITOR, ignoreCancelled = true)
    fun e(e: AsyncPlayerChatEvent) {
        val player = e.player
        val message = e.message

        // Any occurrence of the marker selects the main-hand item, none when the hand is empty.
        // Other slots are never used.
        val item = if (message.contains(CHAT_SHOWITEM)) player.inventory.itemInMainHand.takeUnless { it.type.isAir } else null
        // Listeners of PlayerChatShowItemEvent see the item first, and the itemStack read after
        // call() is what goes into the packet.
        val finalItem = item?.let {
            PlayerChatShowItemEvent(player, it).run {
                call()
                itemStack
            }
        }

        // Kotlin's toByteArray() encodes the JSON as UTF-8, and the message travels through this
        // player's connection.
        player.sendPluginMessage(CapybaraMachinery.plugin, CHAT_CHANNEL, buildChatMessagePacket(player, message, finalItem).toJson().toByteArray())
        e.isCancelled = true
    }

    /**
     * Turns the markup into a component via mini and serializes it to Adventure's Gson JSON, the
     * form that asAdventureComponent reads back.
     */
    fun String.asAdventureJson(): String {
        return GsonComponentSerializer.gson().serialize(mini(this))
    }

    fun asAdventureComponent(json: String): Component {
        return GsonComponentSerializer.gson().deserialize(json)
    }

}
