// Stand-in for Adyeshach's entity managers (see ink/ptms/adyeshach/core/Adyeshach.kt).
package ink.ptms.adyeshach.core.entity.manager

import ink.ptms.adyeshach.core.entity.EntityInstance
import ink.ptms.adyeshach.core.entity.EntityTypes
import ink.ptms.adyeshach.core.entity.type.AdyHuman
import org.bukkit.Location

enum class ManagerType { PERSISTENT, TEMPORARY }

class Manager(val type: ManagerType) {
    val entities: MutableList<EntityInstance> = java.util.concurrent.CopyOnWriteArrayList()

    /** Builds the entity, lets [callback] set it up, then spawns it for every player. */
    fun create(entityType: EntityTypes, location: Location, callback: (EntityInstance) -> Unit): EntityInstance {
        val e = if (entityType == EntityTypes.PLAYER) AdyHuman(location.clone(), this) else EntityInstance(entityType, location.clone(), this)
        callback(e)
        entities += e
        e.spawn("spawn")
        return e
    }
}
