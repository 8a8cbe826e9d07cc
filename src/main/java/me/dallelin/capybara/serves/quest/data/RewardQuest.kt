/*
 * Reward bundle of serialized item strings and command strings, both granted by execute.
 */
package me.dallelin.capybara.serves.quest.data

import me.dallelin.capybara.taboolib.platform.compat.replacePlaceholder
import me.dallelin.capybara.taboolib.platform.util.giveItem
import me.dallelin.capybara.utils.serializer.BukkitSerializer

import org.bukkit.Bukkit
import org.bukkit.entity.Player

data class RewardQuest(
    var items: List<String>,
    var commands: List<String>
) {
    /**
     * Gives every item first, then runs every command from the console with the player's
     * placeholders filled in.
     */
    fun execute(player: Player) {
        items.forEach {
            player.giveItem(BukkitSerializer.toItemStack(it))
        }
        commands.forEach {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), it.replacePlaceholder(player))
        }
    }
}
