// Stand-in for TabooLib (module.nms): the event fired before a packet goes to a player; here the login and respawn packets.
package me.dallelin.capybara.taboolib.module.nms

import me.dallelin.capybara.taboolib.platform.type.BukkitProxyEvent
import org.bukkit.Bukkit
import org.bukkit.entity.Player

class Packet(val name: String, val fields: LinkedHashMap<String, Any?>) {
    fun write(path: String, value: Any?) { fields[path] = value }
}

class PacketSendEvent(val player: Player, val packet: Packet) : BukkitProxyEvent() {
    companion object {
        /** Fires the event, then "sends" the packet (shows it with its fields) unless cancelled. */
        fun send(player: Player, name: String, fields: LinkedHashMap<String, Any?>) {
            val p = Packet(name, fields)
            if (PacketSendEvent(player, p).call()) Bukkit.show(player.name, "packet ${p.name} ${p.fields}")
        }
    }
}
