// Stand-in for Adyeshach, the server's NPC plug-in (ink.ptms.adyeshach): public entity managers whose
// NPCs live in memory and are printed through Bukkit.show("npc", ...) when they spawn, change or go.
package ink.ptms.adyeshach.core

import ink.ptms.adyeshach.core.entity.manager.Manager
import ink.ptms.adyeshach.core.entity.manager.ManagerType
import ink.ptms.adyeshach.core.event.AdyeshachEntityInteractEvent
import org.bukkit.Bukkit
import org.bukkit.entity.Player

object Adyeshach {
    private val api = AdyeshachAPI()
    @JvmStatic fun api() = api

    /** A player right-clicks the NPC with this id: the client sends the main hand, then the off hand. */
    @JvmStatic fun interactNpc(player: Player, id: String) {
        val npc = api.managers.values.flatMap { it.entities }.firstOrNull { it.id == id }
            ?: return Bukkit.show("console", "No NPC with id $id")
        for (main in listOf(true, false)) Bukkit.getPluginManager().callEvent(AdyeshachEntityInteractEvent(npc, player, main))
    }
}

class AdyeshachAPI {
    internal val managers = java.util.concurrent.ConcurrentHashMap<ManagerType, Manager>()
    fun getPublicEntityManager(type: ManagerType) = managers.computeIfAbsent(type, ::Manager)
}
