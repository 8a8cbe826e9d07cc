// Stand-in for the Paper server API (org.bukkit.inventory.meta): item meta (name, lore, custom model
// data, flags, data container), book and skull meta. The kind follows the material.
package org.bukkit.inventory.meta

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer
import org.bukkit.Material
import org.bukkit.inventory.ItemFlag
import org.bukkit.persistence.PersistentDataContainer

private val json = GsonComponentSerializer.gson()
private val legacy = LegacyComponentSerializer.legacySection()

open class ItemMeta {
    private var name: Component? = null
    private var loreLines: List<Component>? = null
    private var model: Int? = null
    val itemFlags: MutableSet<ItemFlag> = linkedSetOf()
    val persistentDataContainer = PersistentDataContainer()

    fun displayName(): Component? = name
    fun displayName(name: Component?) { this.name = name }
    fun hasDisplayName() = name != null
    /** Legacy (section sign) text. */
    var displayName: String
        get() = name?.let(legacy::serialize) ?: ""
        set(v) { name = legacy.deserialize(v) }
    fun lore(): List<Component>? = loreLines
    fun lore(lore: List<Component>?) { loreLines = lore?.toList() }
    var lore: MutableList<String>?
        get() = loreLines?.map(legacy::serialize)?.toMutableList()
        set(v) { loreLines = v?.map(legacy::deserialize) }
    var customModelData: Int
        get() = model ?: 0
        set(v) { model = v }
    fun hasCustomModelData() = model != null
    fun addItemFlags(vararg flags: ItemFlag) { itemFlags += flags }

    /** The stored form, as in a YAML file: only what is set. */
    open fun toMap(): MutableMap<String, Any> = LinkedHashMap<String, Any>().also { m ->
        name?.let { m["display-name"] = json.serialize(it) }
        loreLines?.let { l -> m["lore"] = l.map(json::serialize) }
        model?.let { m["custom-model-data"] = it }
        if (itemFlags.isNotEmpty()) m["ItemFlags"] = itemFlags.map { it.name }
        if (!persistentDataContainer.isEmpty) m["PublicBukkitValues"] = LinkedHashMap(persistentDataContainer.map)
    }
    @Suppress("UNCHECKED_CAST")
    protected open fun load(m: Map<String, Any?>) {
        name = (m["display-name"] as? String)?.let(json::deserialize)
        loreLines = (m["lore"] as? List<String>)?.map(json::deserialize)
        model = (m["custom-model-data"] as? Number)?.toInt()
        (m["ItemFlags"] as? List<String>)?.forEach { itemFlags += ItemFlag.valueOf(it) }
        (m["PublicBukkitValues"] as? Map<String, Any>)?.let { persistentDataContainer.map.putAll(it) }
    }
    override fun equals(other: Any?) = other is ItemMeta && other.javaClass == javaClass && other.toMap() == toMap()
    override fun hashCode() = toMap().hashCode()

    companion object {
        // Only written books and player heads get their own meta kind, and every other material
        // gets plain ItemMeta. On the server, many materials have their own meta, for example
        // potions and leather armour, so casts to those kinds fail here.
        @JvmStatic fun of(type: Material, map: Map<String, Any?>): ItemMeta = when (type) {
            Material.WRITTEN_BOOK -> BookMeta()
            Material.PLAYER_HEAD -> SkullMeta()
            else -> ItemMeta()
        }.also { it.load(map) }
    }
}

class BookMeta : ItemMeta() {
    var title: String? = null
    var author: String? = null
    private val pageList = mutableListOf<Component>()
    fun pages(): List<Component> = pageList.toList()
    fun pages(pages: List<Component>): BookMeta { pageList.clear(); pageList += pages; return this }
    fun hasPages() = pageList.isNotEmpty()
    override fun toMap() = super.toMap().also { m ->
        title?.let { m["title"] = it }
        author?.let { m["author"] = it }
        if (pageList.isNotEmpty()) m["pages"] = pageList.map(json::serialize)
    }
    @Suppress("UNCHECKED_CAST")
    override fun load(m: Map<String, Any?>) {
        super.load(m)
        title = m["title"] as? String
        author = m["author"] as? String
        (m["pages"] as? List<String>)?.forEach { pageList += json.deserialize(it) }
    }
}

class SkullMeta : ItemMeta() {
    /** Stand-in for the owner profile's texture. */
    var skullTexture: String? = null
    override fun toMap() = super.toMap().also { m -> skullTexture?.let { m["skull-texture"] = it } }
    override fun load(m: Map<String, Any?>) { super.load(m); skullTexture = m["skull-texture"] as? String }
}
