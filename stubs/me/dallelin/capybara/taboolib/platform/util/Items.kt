// Stand-in for TabooLib (platform.util): item building, giving, item bytes, online players, hand check, next-chat capture.
package me.dallelin.capybara.taboolib.platform.util

import me.dallelin.capybara.taboolib.module.chat.colored
import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.entity.Player
import org.bukkit.event.player.AsyncPlayerChatEvent
import org.bukkit.event.player.PlayerInteractAtEntityEvent
import org.bukkit.inventory.EquipmentSlot
import org.bukkit.inventory.ItemFlag
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.meta.SkullMeta
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class ItemBuilder(var material: Material) {
    private var base: ItemStack? = null
    var amount = 1
    var name: String? = null
    val lore = ArrayList<String>()
    var customModelData = -1
    var skullTexture: SkullTexture? = null
    val flags = LinkedHashSet<ItemFlag>()

    constructor(item: ItemStack) : this(item.type) {
        base = item
        amount = item.amount
        if (item.hasItemMeta()) item.itemMeta.let { m ->
            if (m.hasDisplayName()) name = m.displayName
            m.lore?.let { lore += it }
            if (m.hasCustomModelData()) customModelData = m.customModelData
            flags += m.itemFlags
        }
    }

    class SkullTexture(val textures: String, val uuid: UUID? = null)

    fun hideAll() { flags += ItemFlag.values() }

    fun colored() {
        name = name?.colored()
        lore.replaceAll { it.colored() }
    }

    fun build(): ItemStack {
        val item = base?.takeIf { it.type == material }?.clone() ?: ItemStack(material, amount)
        item.amount = amount
        val meta = item.itemMeta
        name?.let { meta.displayName = it }
        meta.lore = if (lore.isEmpty()) null else ArrayList(lore)
        if (customModelData != -1) meta.customModelData = customModelData
        if (flags.isNotEmpty()) meta.addItemFlags(*flags.toTypedArray())
        skullTexture?.let { if (meta is SkullMeta) meta.skullTexture = it.textures }
        item.itemMeta = meta
        return item
    }
}

fun buildItem(material: Material, builder: ItemBuilder.() -> Unit = {}): ItemStack = ItemBuilder(material).also(builder).build()

fun buildItem(item: ItemStack, builder: ItemBuilder.() -> Unit = {}): ItemStack = ItemBuilder(item).also(builder).build()

/** Adds to the inventory; what doesn't fit is dropped at the player. */
fun Player.giveItem(item: ItemStack) {
    inventory.addItem(item).values.forEach { world.dropItem(location, it) }
}

/**
 * This stub uses Paper's serializeAsBytes, while TabooLib writes the item through
 * BukkitObjectOutputStream, gzipped by default, so these bytes do not match the real format.
 */
fun ItemStack.serializeToByteArray(): ByteArray = serializeAsBytes()

fun ByteArray.deserializeToItemStack(): ItemStack = ItemStack.deserializeBytes(this)

val onlinePlayers: List<Player> get() = Bukkit.getOnlinePlayers().toList()

fun PlayerInteractAtEntityEvent.isMainhand() = hand == EquipmentSlot.HAND

internal val chatCaptures = ConcurrentHashMap<UUID, (String) -> Unit>()

/** The player's next chat line is taken (not shown) and handed to [function]. */
fun Player.nextChat(function: (String) -> Unit) { chatCaptures[uniqueId] = function }

fun Player.cancelNextChat() { chatCaptures.remove(uniqueId) }

/** Called by the bootstrap's AsyncPlayerChatEvent listener (LOWEST). */
internal fun captureChat(e: AsyncPlayerChatEvent) {
    val f = chatCaptures.remove(e.player.uniqueId) ?: return
    e.isCancelled = true
    f(e.message)
}
