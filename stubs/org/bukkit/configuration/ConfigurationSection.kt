// Stand-in for the Paper server API (org.bukkit.configuration): a section of a YAML configuration, with
// dotted paths and keys kept in order.
package org.bukkit.configuration

import org.bukkit.inventory.ItemStack

open class ConfigurationSection {
    internal val map = LinkedHashMap<String, Any?>()

    fun getKeys(deep: Boolean): Set<String> = LinkedHashSet<String>().also { s ->
        for ((k, v) in map) { s += k; if (deep && v is ConfigurationSection) v.getKeys(true).forEach { s += "$k.$it" } }
    }

    private fun at(path: String, create: Boolean): Pair<ConfigurationSection, String>? {
        var s = this
        val parts = path.split('.')
        for (p in parts.dropLast(1)) s = s.map[p] as? ConfigurationSection ?: if (create) ConfigurationSection().also { s.map[p] = it } else return null
        return s to parts.last()
    }
    /**
     * There are no configuration defaults here: a missing path gives def, never a value from a
     * defaults section as in Bukkit.
     */
    @JvmOverloads operator fun get(path: String, def: Any? = null): Any? =
        if (path.isEmpty()) this else at(path, false)?.let { (s, k) -> s.map[k] } ?: def
    fun contains(path: String) = get(path) != null
    /** Null removes the path; a map becomes a section. */
    operator fun set(path: String, value: Any?) {
        if (value == null) { at(path, false)?.let { (s, k) -> s.map.remove(k) }; return }
        val (s, k) = at(path, true)!!
        s.map[k] = if (value is Map<*, *>) fromMap(value) else value
    }

    @JvmOverloads fun getString(path: String, def: String? = null): String? = get(path)?.toString() ?: def
    @JvmOverloads fun getInt(path: String, def: Int = 0): Int = (get(path) as? Number)?.toInt() ?: def
    fun getList(path: String): List<*>? = get(path) as? List<*>
    fun getStringList(path: String): List<String> =
        getList(path)?.mapNotNull { if (it is String || it is Number || it is Boolean || it is Char) it.toString() else null } ?: emptyList()
    fun getConfigurationSection(path: String) = get(path) as? ConfigurationSection
    /**
     * A section at the path is also read as a stored item here, and a failed read gives null;
     * Bukkit returns only a value that already is an ItemStack.
     */
    fun getItemStack(path: String): ItemStack? = when (val v = get(path)) {
        is ItemStack -> v
        is ConfigurationSection -> runCatching { ItemStack.deserialize(v.toPlain()) }.getOrNull()
        else -> null
    }

    /** Plain maps and lists, with items in their stored form, for writing. */
    internal fun toPlain(): Map<String, Any?> = map.mapValuesTo(LinkedHashMap()) { plain(it.value) }

    companion object {
        private const val ITEM = "org.bukkit.inventory.ItemStack"
        internal fun plain(v: Any?): Any? = when (v) {
            is ConfigurationSection -> v.toPlain()
            is ItemStack -> linkedMapOf<String, Any?>("==" to ITEM).also { it.putAll(v.serialize()) }
            is List<*> -> v.map(::plain)
            else -> v
        }
        /** Reads what SnakeYAML parsed: maps become sections, stored items become ItemStacks. */
        internal fun read(v: Any?): Any? = when {
            v is Map<*, *> && v["=="] == ITEM -> ItemStack.deserialize(v.entries.associate { it.key.toString() to it.value })
            v is Map<*, *> -> fromMap(v)
            v is List<*> -> v.map(::read)
            else -> v
        }
        internal fun fromMap(m: Map<*, *>) = ConfigurationSection().also { s -> m.forEach { (k, v) -> s.map[k.toString()] = read(v) } }
    }
}
