// Stand-in for Adyeshach's NPC right-click event (see ink/ptms/adyeshach/core/Adyeshach.kt).
package ink.ptms.adyeshach.core.event

import ink.ptms.adyeshach.core.entity.EntityInstance
import org.bukkit.entity.Player
import org.bukkit.event.Event

class AdyeshachEntityInteractEvent(val entity: EntityInstance, val player: Player, val isMainHand: Boolean) : Event()
