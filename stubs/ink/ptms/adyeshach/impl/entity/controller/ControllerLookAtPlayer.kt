// Stand-in for Adyeshach's look-at-player controller (see ink/ptms/adyeshach/core/Adyeshach.kt).
package ink.ptms.adyeshach.impl.entity.controller

import ink.ptms.adyeshach.core.entity.EntityInstance

/** The NPC turns to players within [range] blocks, on a tick with probability [chance]. */
class ControllerLookAtPlayer(val entity: EntityInstance, val range: Double, val chance: Double) {
    override fun toString() = "LookAtPlayer($range, $chance)"
}
