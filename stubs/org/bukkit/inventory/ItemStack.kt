// Stand-in for the Paper server API (org.bukkit.inventory.ItemStack): a stack with its meta, hover and
// chat name, and its serialized forms (a map, as in YAML files, and bytes).
package org.bukkit.inventory

import net.kyori.adventure.key.Key
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.event.HoverEvent
import net.kyori.adventure.text.event.HoverEventSource
import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.inventory.meta.BookMeta
import org.bukkit.inventory.meta.ItemMeta
import org.yaml.snakeyaml.Yaml
import java.util.function.UnaryOperator

class ItemStack @JvmOverloads constructor(type: Material, var amount: Int = 1) : HoverEventSource<HoverEvent.ShowItem>, Cloneable {
    private var meta: ItemMeta? = null
    var type: Material = type
        set(v) { field = v; meta = meta?.let { ItemMeta.of(v, it.toMap()) } }
    /** A copy on get; set stores a copy. */
    var itemMeta: ItemMeta
        get() = ItemMeta.of(type, meta?.toMap() ?: emptyMap())
        set(v) { meta = ItemMeta.of(type, v.toMap()) }
    val maxStackSize get() = type.maxStackSize

    fun hasItemMeta(): Boolean = meta?.toMap()?.isNotEmpty() == true
    fun editMeta(consumer: (ItemMeta) -> Unit): Boolean { val m = itemMeta; consumer(m); itemMeta = m; return true }
    private fun metaMap(): Map<String, Any> = meta?.toMap() ?: emptyMap()
    fun isSimilar(other: ItemStack?): Boolean = other != null && other.type == type && other.metaMap() == metaMap()
    public override fun clone(): ItemStack = ItemStack(type, amount).also { it.meta = meta?.let { m -> ItemMeta.of(type, m.toMap()) } }

    fun translationKey(): String = type.translationKey()
    /** The name as chat shows it: in brackets, with the item on hover. */
    fun displayName(): Component = Component.text("[").append(meta?.displayName() ?: Component.translatable(translationKey()))
        .append(Component.text("]")).hoverEvent(asHoverEvent())
    /**
     * The hover carries only the material key and amount. The server's hover also carries the
     * item's data, so name, lore and other meta do not show on hover here.
     */
    override fun asHoverEvent(op: UnaryOperator<HoverEvent.ShowItem>): HoverEvent<HoverEvent.ShowItem> =
        HoverEvent.showItem(op.apply(HoverEvent.ShowItem.showItem(Key.key(type.name.lowercase()), amount)))

    fun serialize(): Map<String, Any> = LinkedHashMap<String, Any>().also { m ->
        m["type"] = type.name
        if (amount != 1) m["amount"] = amount
        metaMap().takeIf { it.isNotEmpty() }?.let { m["meta"] = it }
    }
    /**
     * The bytes are YAML text of serialize(), not the binary item data the server writes. Bytes
     * from one side cannot be read by the other.
     */
    fun serializeAsBytes(): ByteArray = Yaml().dump(serialize()).toByteArray()

    override fun equals(other: Any?) = other is ItemStack && other.amount == amount && isSimilar(other)
    override fun hashCode() = (type.hashCode() * 31 + amount) * 31 + metaMap().hashCode()
    /** Compact: `DIAMOND x2 "Name" lore=[..] cmd=5`. */
    override fun toString() = buildString {
        append("$type x$amount")
        val m = meta ?: return@buildString
        m.displayName()?.let { append(" \"${Bukkit.plain(it)}\"") }
        m.lore()?.let { l -> append(l.joinToString(", ", " lore=[", "]") { Bukkit.plain(it) }) }
        if (m.hasCustomModelData()) append(" cmd=${m.customModelData}")
        if (m is BookMeta && m.hasPages()) append(" pages=${m.pages().size}")
        if (!m.persistentDataContainer.isEmpty) append(" pdc=${m.persistentDataContainer.map}")
    }

    companion object {
        @JvmStatic fun deserialize(map: Map<String, Any?>): ItemStack {
            val s = ItemStack(Material.valueOf(map["type"] as String), (map["amount"] as? Number)?.toInt() ?: 1)
            @Suppress("UNCHECKED_CAST") (map["meta"] as? Map<String, Any?>)?.let { s.meta = ItemMeta.of(s.type, it) }
            return s
        }
        @JvmStatic fun deserializeBytes(bytes: ByteArray): ItemStack = deserialize(Yaml().load(String(bytes)))
    }
}
