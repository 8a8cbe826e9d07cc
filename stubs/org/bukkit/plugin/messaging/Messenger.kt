// Stand-in for the Paper server API (org.bukkit.plugin.messaging): plugin channels, and the proxy behind
// the server: it hands back what comes on capybara:chat and prints what comes on any other channel.
package org.bukkit.plugin.messaging

import com.google.gson.JsonParser
import org.bukkit.Bukkit
import org.bukkit.entity.Player
import org.bukkit.plugin.Plugin
import java.util.concurrent.CopyOnWriteArrayList

fun interface PluginMessageListener { fun onPluginMessageReceived(channel: String, player: Player, message: ByteArray) }

class ChannelNotRegisteredException(channel: String) :
    RuntimeException("Attempted to send a plugin message through the unregistered channel `$channel'.")

class Messenger internal constructor() {
    private val outgoing = CopyOnWriteArrayList<Pair<Plugin, String>>()
    private val incoming = CopyOnWriteArrayList<Triple<Plugin, String, PluginMessageListener>>()

    fun registerOutgoingPluginChannel(plugin: Plugin, channel: String) { outgoing.addIfAbsent(plugin to channel) }
    /**
     * Channel names are not checked and a repeated registration is kept, so its listener runs
     * twice, while Bukkit rejects invalid names and repeated registrations with
     * IllegalArgumentException.
     */
    fun registerIncomingPluginChannel(plugin: Plugin, channel: String, listener: PluginMessageListener) { incoming += Triple(plugin, channel, listener) }
    fun isOutgoingChannelRegistered(plugin: Plugin, channel: String) = (plugin to channel) in outgoing

    /** Player.sendPluginMessage: refuses unregistered channels, then the proxy receives the message. */
    internal fun send(from: Player, plugin: Plugin, channel: String, message: ByteArray) {
        if (!isOutgoingChannelRegistered(plugin, channel)) throw ChannelNotRegisteredException(channel)
        require(message.size <= 32766) { "Plugin message too large" }
        when (channel) {
            "capybara:chat" -> {
                val via = from.takeIf { it.isOnline } ?: Bukkit.getOnlinePlayers().firstOrNull() ?: return
                for ((p, ch, l) in incoming) if (ch == channel && p.isEnabled)
                    Bukkit.getScheduler().schedule(p, { l.onPluginMessageReceived(channel, via, message.copyOf()) }, 0, true)
            }
            "slime:commandexe" -> JsonParser.parseString(String(message)).asJsonObject.let {
                Bukkit.show("proxy", "${it["player"].asString} runs ${it["command"].asString}")
            }
            else -> Bukkit.show("proxy", "$channel from ${from.name}: ${String(message)}")
        }
    }
}
