/*
 * Lets each player lock hotbar slots against dropping items, and enforces those locks. The
 * /droplock command opens a menu with nine toggles. Each click rewrites a comma-separated list of
 * slot indices, stored in the player's persistent data under dropKey, and then reopens the menu.
 * The drop listener reads that list and cancels a drop when it comes from the held slot. It does
 * not check while the 50 ms baffle, keyed by player name, rejects that name; inventory clicks
 * advance the baffle, and quitting resets it.
 */
package me.dallelin.capybara.serves.droplock

import java.util.concurrent.TimeUnit
import me.dallelin.capybara.CapybaraMachinery
import me.dallelin.capybara.exec
import me.dallelin.capybara.serves.payment.AfdianPayment
import me.dallelin.capybara.taboolib.common.LifeCycle
import me.dallelin.capybara.taboolib.common.platform.Awake
import me.dallelin.capybara.taboolib.common.platform.command.PermissionDefault
import me.dallelin.capybara.taboolib.common.platform.command.command
import me.dallelin.capybara.taboolib.common.platform.event.SubscribeEvent
import me.dallelin.capybara.taboolib.common5.Baffle
import me.dallelin.capybara.taboolib.module.ui.openMenu
import me.dallelin.capybara.taboolib.module.ui.type.Basic
import me.dallelin.capybara.taboolib.platform.util.buildItem
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.format.TextColor
import org.bukkit.Instrument
import org.bukkit.Material
import org.bukkit.NamespacedKey
import org.bukkit.Note
import org.bukkit.entity.Player
import org.bukkit.event.inventory.InventoryClickEvent
import org.bukkit.event.player.PlayerDropItemEvent
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.inventory.ItemStack
import org.bukkit.persistence.PersistentDataType

object DroplockController {

    /**
     * Holds hotbar indices 0 to 8 joined by commas, for example "2,5". The key is removed rather
     * than left empty when nothing is locked.
     */
    val dropKey = NamespacedKey(CapybaraMachinery.plugin, "droplock")

    private val baffle = Baffle.of(50, TimeUnit.MILLISECONDS)

    private val component = Component.text("× 丢弃被阻止").color(TextColor.fromHexString("#ed2e38"))

    private val help = buildItem(Material.OAK_SIGN) {
        name = "&f这个功能的意义"
        lore.add("&7锁定部分快捷栏以禁止丢弃")
        lore.add("&7防止误触导致的损失")
        lore.add("&7")
        lore.add("&e推荐用于背包, 武器等物品")
        lore.add("&c仅阻止从快捷栏直接丢弃")
        colored()
    }

    @Awake(LifeCycle.ENABLE)
    fun reg() {
        command("droplock", permissionDefault = PermissionDefault.TRUE) {
            execute<Player> { sender, _, _ ->
                sender.openSettings()
            }

            literal("back", hidden = true) {
                execute<Player> { sender, _, _ ->
                    sender.openSettings(true)
                }
            }
        }
    }

    @SubscribeEvent
    fun e(e: PlayerDropItemEvent) {
        // Skip drops that directly follow an inventory click
        if (!baffle.hasNext(e.player.name, false)) {
            return
        }

        val drop = e.player.persistentDataContainer.getOrDefault(dropKey, PersistentDataType.STRING, "")
        // This is a substring test on the stored text, not a parsed list. It works because every
        // stored index is a single digit: held slot 5 matches "2,5".
        if (drop.contains(e.player.inventory.heldItemSlot.toString())) {
            e.isCancelled = true
            e.player.playNote(e.player.location, Instrument.BASS_DRUM, Note(1))
            e.player.sendActionBar(component)
        }
    }

    /**
     * Every inventory click advances the player's baffle entry, so a drop right after the click
     * skips the lock check.
     */
    @SubscribeEvent
    fun e(e: InventoryClickEvent) = baffle.next(e.whoClicked.name)

    /**
     * Clears the per-name baffle state so it does not carry over to the next session.
     */
    @SubscribeEvent
    fun e(e: PlayerQuitEvent) = baffle.reset(e.player.name)

    fun Player.openSettings(back: Boolean = false) {

        // The stored string is never empty, because the toggle removes the key instead. So split
        // never yields a blank entry for toInt.
        val dropSlot = persistentDataContainer[dropKey, PersistentDataType.STRING]?.split(',')
            ?.map {
                it.toInt()
            }?.toMutableList() ?: mutableListOf()

        openMenu<Basic>("快捷栏丢弃锁") {
            // The top row has help at index 0, the b button at 8 and filler between. The blank
            // second row takes indices 9 to 17, one per hotbar slot 0 to 8.
            map("h-------b", "         ")

            // back is true only through "droplock back". The button then runs "cd" as the player.
            if (back) {
                set('b', AfdianPayment.back) {
                    this@openSettings.exec("cd")
                }
            } else {
                set('b', AfdianPayment.board)
            }

            set('-', AfdianPayment.board)
            set('h', help)

            repeat(9) { slot ->
                val lock = dropSlot.contains(slot)
                set(slot + 9, buildItem(Material.BLACK_STAINED_GLASS) {
                    material = if (lock) Material.RED_STAINED_GLASS_PANE else Material.GREEN_STAINED_GLASS_PANE
                    name = "&f第 ${slot + 1} 格"
                    lore.add("&7状态: ${if (lock) "&c已锁定" else "&a未锁定"}")
                    lore.add("")
                    lore.add("&e单击切换")
                    colored()
                }) {
                    // lock was captured when this item was built. Reopening after every click
                    // keeps it matching dropSlot: with [2], clicking slot 5 stores "2,5", and
                    // clicking slot 2 then stores "5".
                    if (lock) dropSlot.remove(slot) else dropSlot.add(slot)
                    if (dropSlot.isEmpty()) {
                        this@openSettings.persistentDataContainer.remove(dropKey)
                    } else {
                        this@openSettings.persistentDataContainer.set(
                            dropKey,
                            PersistentDataType.STRING,
                            dropSlot.joinToString(",")
                        )
                    }
                    // Rebuilds the menu so the icons show the new state, and keeps the same back
                    // mode.
                    this@openSettings.openSettings(back)
                }
            }
        }
    }
}
