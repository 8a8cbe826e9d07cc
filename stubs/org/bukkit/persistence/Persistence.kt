// Stand-in for the Paper server API (org.bukkit.persistence): the persistent data container of items
// and entities, and the data types it stores.
package org.bukkit.persistence

import org.bukkit.NamespacedKey

/**
 * Only three data types exist, each using one class as both stored and complex type. The server's
 * interface has separate primitive and complex type parameters and many more types.
 */
class PersistentDataType<T : Any> private constructor(val complexType: Class<T>) {
    companion object {
        @JvmField val STRING = PersistentDataType(String::class.java)
        @JvmField val INTEGER = PersistentDataType(Int::class.javaObjectType)
        @JvmField val BOOLEAN = PersistentDataType(Boolean::class.javaObjectType)
    }
}

class PersistentDataContainer {
    /** Values by "namespace:key". */
    internal val map = LinkedHashMap<String, Any>()
    val isEmpty get() = map.isEmpty()

    fun has(key: NamespacedKey) = key.toString() in map
    operator fun <T : Any> get(key: NamespacedKey, type: PersistentDataType<T>): T? {
        val v = map[key.toString()] ?: return null
        require(type.complexType.isInstance(v)) { "The found tag instance (${v.javaClass.simpleName}) cannot store ${type.complexType.simpleName}" }
        return type.complexType.cast(v)
    }
    operator fun <T : Any> set(key: NamespacedKey, type: PersistentDataType<T>, value: T) { map[key.toString()] = value }
    fun remove(key: NamespacedKey) { map.remove(key.toString()) }
    fun <T : Any> getOrDefault(key: NamespacedKey, type: PersistentDataType<T>, defaultValue: T): T = get(key, type) ?: defaultValue
}
