/*
 * Registers the backpack command and builds backpack items from ItemsAdder stacks, tagging each
 * with the size key that BackpackUtils reads. The get subcommand maps a row count through packs to
 * an item id. The getender subcommand hands out the ender chest stack tagged with size -1. Replies
 * to the sender go through notify, using the module's color.
 */
package me.dallelin.capybara.serves.backpack

import dev.lone.itemsadder.api.CustomStack
import me.dallelin.capybara.mini
import me.dallelin.capybara.taboolib.common.platform.Awake
import me.dallelin.capybara.taboolib.common.platform.command.PermissionDefault
import me.dallelin.capybara.taboolib.common.platform.command.command
import me.dallelin.capybara.taboolib.platform.util.giveItem
import me.dallelin.capybara.utils.buildMessage
import me.dallelin.capybara.utils.whiteColorCode
import net.kyori.adventure.text.format.TextDecoration
import org.bukkit.NamespacedKey
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player
import org.bukkit.inventory.ItemStack
import org.bukkit.persistence.PersistentDataType

object Backpacks {

    /**
     * Holds a backpack's row count; its mere presence marks an item as a backpack.
     */
    val keySize = NamespacedKey("backpack", "size")
    val keyID = NamespacedKey("backpack", "id")
    val keyOwner = NamespacedKey("backpack", "owner")
    val keyDirty = NamespacedKey("backpack", "dirty")

    private val color = "#adb864"
    private val prefix = whiteColorCode(color)

    /**
     * Row count per ItemsAdder id; 2, 4 and 6 rows give 18, 36 and 54 slots.
     */
    private val packs = listOf(
        "assiahland:backpack_small" to 2,
        "assiahland:backpack_medium" to 4,
        "assiahland:backpack_large" to 6
    )

    @Awake
    fun reg() {
        command(
            name = "backpack",
            permissionDefault = PermissionDefault.TRUE
        ) {
            literal("get", permission = "assiahland.backpack.get") {
                dynamic {
                    // An argument that is not an integer, or whose row count has no entry in packs
                    // (e.g. "get 3"), falls through to notify.
                    execute<Player> { sender, _, argument ->
                        argument.toIntOrNull()?.let { makeBackpack(it) }?.let { sender.giveItem(it) }
                            ?: sender.notify("没有大小为 $argument 的背包!")
                    }
                }
            }
            literal("getender", permission = "assiahland.backpack.get") {
                execute<Player> { sender, _, _ ->
                    CustomStack.getInstance("assiahland:backpack_enderchest")!!.itemStack.apply {
                        editMeta { it.persistentDataContainer.set(keySize, PersistentDataType.INTEGER, -1) }
                        sender.giveItem(this)
                    }
                }
            }
        }
    }

    /**
     * The lore shows rows times nine slots, so 4 rows reads 36, while the size key stores the row
     * count itself.
     */
    internal fun makeBackpack(rows: Int): ItemStack? {
        val pair = packs.firstOrNull { it.second == rows }
        return CustomStack.getInstance(pair?.first)?.itemStack?.also {
            it.editMeta { meta ->
                meta.lore(listOf(mini("<gray>大小: <yellow>${rows * 9}")
                    .decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE)))
                meta.persistentDataContainer.set(keySize, PersistentDataType.INTEGER, rows)
            }
        }
    }

    /**
     * Wraps the text in the shared message format with this module's color and prefix.
     */
    fun CommandSender.notify(string: String) {
        sendMessage(buildMessage("背包", string, color, prefix))
    }

}
