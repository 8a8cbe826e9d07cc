// Stand-in for Adyeshach's NPC entities (see ink/ptms/adyeshach/core/Adyeshach.kt).
package ink.ptms.adyeshach.core.entity

import ink.ptms.adyeshach.core.entity.manager.Manager
import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.World

enum class EntityTypes { PLAYER }

open class EntityInstance(val entityType: EntityTypes, val location: Location, val manager: Manager) {
    private var ident = "npc" + next.incrementAndGet()
    val id get() = ident
    val world: World get() = location.world
    val controllers = mutableListOf<Any>()
    /** Shown properties (name, title, texture...); null removes one. */
    val props = LinkedHashMap<String, Any>()
    private var spawned = false

    fun setId(id: String) { val old = ident; ident = id; changed("id", "$old -> $id") }
    fun registerController(c: Any) { controllers += c; changed("controller", c) }
    fun prop(key: String, v: Any?) { if (v == null) props.remove(key) else props[key] = v; changed(key, v) }
    private fun changed(key: String, v: Any?) { if (spawned) Bukkit.show("npc", "change $id $key=$v") }

    internal fun spawn(how: String) {
        spawned = true
        val l = location
        Bukkit.show("npc", "$how $id ${manager.type} $entityType at ${l.world.name} ${l.x},${l.y},${l.z} $props controllers=$controllers")
    }
    fun respawn() { if (manager.entities.contains(this)) spawn("respawn") }
    fun remove() { if (manager.entities.remove(this)) { spawned = false; Bukkit.show("npc", "remove $id") } }

    private companion object { val next = java.util.concurrent.atomic.AtomicInteger() }
}
