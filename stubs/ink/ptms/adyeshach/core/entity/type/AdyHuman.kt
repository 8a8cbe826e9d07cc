// Stand-in for Adyeshach's human NPC (see ink/ptms/adyeshach/core/Adyeshach.kt).
package ink.ptms.adyeshach.core.entity.type

import ink.ptms.adyeshach.core.entity.EntityInstance
import ink.ptms.adyeshach.core.entity.EntityTypes
import ink.ptms.adyeshach.core.entity.manager.Manager
import org.bukkit.Location

class AdyHuman(location: Location, manager: Manager) : EntityInstance(EntityTypes.PLAYER, location, manager) {
    fun setName(name: String) = prop("name", name)
    fun setTexture(skin: String) = prop("texture", skin)
    fun setSkinCapeEnabled(on: Boolean) = prop("cape", on)
}
