/*
 * Registers an "itemscache" command, which defaults to operators only, for keeping named items in
 * CapybaraMachinery.items as Base64 strings. Players can save the item in their main hand under an
 * id, give themselves a stored item, remove an entry, or list every entry as a clickable chat
 * line. Every write goes through save(), which writes the store to file and then reloads it. Every
 * read goes through cachedItemStack, which turns a missing or undecodable entry into null. Each
 * reply is built by notify from the shared color and prefix.
 */
package me.dallelin.capybara.items

import me.dallelin.capybara.CapybaraMachinery
import me.dallelin.capybara.mini
import me.dallelin.capybara.taboolib.common.LifeCycle
import me.dallelin.capybara.taboolib.common.platform.Awake
import me.dallelin.capybara.taboolib.common.platform.command.PermissionDefault
import me.dallelin.capybara.taboolib.common.platform.command.command
import me.dallelin.capybara.utils.buildMessage
import me.dallelin.capybara.utils.serializer.BukkitSerializer
import me.dallelin.capybara.utils.whiteColorCode

import org.bukkit.command.CommandSender
import org.bukkit.entity.Player
import org.bukkit.inventory.ItemStack

object ItemSaveCommand {

    private val color = "#e56e24"
    private val prefix = whiteColorCode(color)

    /**
     * Runs at the ENABLE lifecycle stage, so the command exists once the plugin is enabled.
     */
    @Awake(LifeCycle.ENABLE)
    fun regCommand() {
        command("itemscache", permissionDefault = PermissionDefault.OP) {
            literal("list") {
                execute<Player> { sender, _, _ ->
                    sender.openItemsPreview()
                }
            }

            literal("get") {
                dynamic("id") {
                    // Suggestions are the store's top-level keys only, read fresh on each tab
                    // completion.
                    suggestion<Player>(uncheck = true) { _, _ ->
                        CapybaraMachinery.items.getKeys(false).toList()
                    }
                    execute<Player> { sender, ctx, _ ->
                        val id = ctx["id"]
                        try {
                            // A missing or broken id makes cachedItemStack return null, so the !!
                            // throws and the catch below reports the failure to the player instead
                            // of giving nothing silently.
                            sender.inventory.addItem(cachedItemStack(id)!!)
                            sender.notify("成功获取物品 <gray>$id</gray>!")
                        } catch (e: Exception) {
                            sender.notify("无法获取物品 <gray>$id</gray> <red>${e.message}")
                        }
                    }
                }
            }

            literal("save") {
                dynamic("id") {
                    execute<Player> { sender, ctx, _ ->
                        val id = ctx["id"]
                        try {
                            // The entry is overwritten if the id already exists; the stored value
                            // is the Base64 form of the main-hand item.
                            CapybaraMachinery.items.set(
                                id,
                                BukkitSerializer.toBase64(
                                    sender.inventory.itemInMainHand
                                )
                            )
                            // Called only after the set succeeds, so a serialization failure
                            // leaves the file untouched.
                            save()
                            sender.notify("成功保存为物品 <gray>$id</gray>!")
                        } catch (e: Exception) {
                            sender.notify("无法保存为物品 <gray>$id</gray> <red>${e.message}")
                        }
                    }
                }
            }

            literal("remove") {
                dynamic("id") {
                    suggestion<Player>(uncheck = true) { _, _ ->
                        CapybaraMachinery.items.getKeys(false).toList()
                    }
                    execute<Player> { sender, ctx, _ ->
                        val id = ctx["id"]
                        try {
                            // Setting null clears the entry under this id before the store is
                            // persisted.
                            CapybaraMachinery.items.set(id, null)
                            save()
                            sender.notify("成功移除物品 <gray>$id</gray>!")
                        } catch (e: Exception) {
                            sender.notify("无法移除物品 <gray>$id</gray> <red>${e.message}")
                        }
                    }
                }
            }
        }
    }

    private fun Player.openItemsPreview() {
        notify("如下是全部的已保存物品:")
        CapybaraMachinery.items.getKeys(false).forEach { key ->
            val item = cachedItemStack(key) ?: return@forEach
            // Clicking "获取" runs the get subcommand for this key, and hovering the item name shows
            // the item itself.
            sendMessage(
                "<dark_gray>[<color:${color}>容器</color>]</dark_gray> <color:$prefix><gray> - <click:run_command:'/itemscache get $key'>获取</click> $key:</gray> ".mini()
                    .append(item.displayName().hoverEvent(item.asHoverEvent()))
            )
        }
    }

    private fun CommandSender.notify(string: String) {
        sendMessage(
            buildMessage(
                "容器",
                string,
                color,
                prefix
            )
        )
    }

    /**
     * Writing first and then reloading keeps the in-memory store in step with what was written to
     * disk.
     */
    private fun save() {
        CapybaraMachinery.items.saveToFile()
        CapybaraMachinery.items.reload()
    }

    // Returns null when the entry is missing or cannot be deserialized
    fun cachedItemStack(id: String): ItemStack? {
        return try {
            // Both a missing key (via !!) and a bad Base64 string end in the catch, so callers
            // only ever see null.
            BukkitSerializer.toItemStack(CapybaraMachinery.items.getString(id)!!)
        } catch (e: Exception) {
            null
        }
    }

}
