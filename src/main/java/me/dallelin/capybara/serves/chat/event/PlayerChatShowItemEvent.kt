/*
 * Carries the player showing an item in chat; listeners may swap or null itemStack.
 */
package me.dallelin.capybara.serves.chat.event

import me.dallelin.capybara.taboolib.platform.type.BukkitProxyEvent

import org.bukkit.entity.Player
import org.bukkit.inventory.ItemStack

class PlayerChatShowItemEvent(
    val player: Player,
    var itemStack: ItemStack?
) : BukkitProxyEvent()
