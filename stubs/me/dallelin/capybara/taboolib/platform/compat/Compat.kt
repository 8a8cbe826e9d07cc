// Stand-in for TabooLib (platform.compat): PlaceholderAPI (%player_name%, %server_time_<pattern>%) and a Vault economy over Player.balance.
package me.dallelin.capybara.taboolib.platform.compat

import org.bukkit.entity.Player
import java.text.SimpleDateFormat
import java.util.Date

private val TIME = Regex("%server_time_([^%]+)%")

fun String.replacePlaceholder(player: Player): String =
    replace("%player_name%", player.name).replace(TIME) { m ->
        try { SimpleDateFormat(m.groupValues[1]).format(Date()) } catch (e: IllegalArgumentException) { m.value }
    }

fun getBalance(player: Player): Double = player.balance

/** Withdraws when the player has enough; false (nothing taken) otherwise. */
fun withdrawBalance(player: Player, amount: Double): Boolean = synchronized(player) {
    if (amount < 0 || player.balance < amount) false else { player.balance -= amount; true }
}
