/*
 * Lets operators bind a command string to an entity's persistent data with the bindentity command,
 * and replays it for players who right-click that entity. The listener reads the string stored
 * under the shared key and runs it as the clicking player after a 15-tick delay, but only if the
 * player is riding something by then. Given an argument, the command stores it on the entity the
 * sender looks at within 5 blocks; with no argument, it removes that binding.
 */
package me.dallelin.capybara.serves.itemsadder

import me.dallelin.capybara.taboolib.common.LifeCycle
import me.dallelin.capybara.taboolib.common.platform.Awake
import me.dallelin.capybara.taboolib.common.platform.command.command
import me.dallelin.capybara.taboolib.common.platform.command.PermissionDefault
import me.dallelin.capybara.taboolib.common.platform.event.SubscribeEvent
import me.dallelin.capybara.taboolib.common.platform.function.submit

import org.bukkit.NamespacedKey
import org.bukkit.entity.Player
import org.bukkit.event.player.PlayerInteractAtEntityEvent
import org.bukkit.persistence.PersistentDataType

object AdditionActions {

    @SubscribeEvent
    fun e(e: PlayerInteractAtEntityEvent) {
        // 检查实体数据容器中是否存在特定的key
        if (!e.rightClicked.persistentDataContainer.has(key)) {
            return
        }

        // The non-null assertion rests on the has() check above succeeding.
        val command = e.rightClicked.persistentDataContainer.get(key, PersistentDataType.STRING)!!

        // The vehicle check runs after the delay, so a click that leaves the player mounted by
        // then still triggers the command.
        submit(delay = 15) {
            if (e.player.vehicle != null) {
                e.player.performCommand(command)
            }
        }
    }

    /**
     * Shared by the listener and both command branches, so a binding set here is the one read on
     * click.
     */
    private val key = NamespacedKey("capybara", "entity_bind")

    @Awake(LifeCycle.ENABLE)
    fun reg() {
        command("bindentity", permissionDefault = PermissionDefault.OP) {
            // The text after bindentity is stored unchanged as the command to run.
            dynamic {
                execute<Player> { sender, _, argument ->
                    // 尝试设置实体数据
                    sender.getTargetEntity(5)?.let {
                        it.persistentDataContainer.set(key, PersistentDataType.STRING, argument)
                        sender.sendMessage("成功绑定命令 $argument")
                    } ?: sender.sendMessage("你没有指向任何实体")
                }
            }

            // With no argument, the stored command is cleared instead.
            execute<Player> { sender, _, _ ->
                // 尝试移除实体数据
                sender.getTargetEntity(5)?.let {
                    it.persistentDataContainer.remove(key)
                    sender.sendMessage("成功移除实体绑定的命令")
                } ?: sender.sendMessage("你没有指向任何实体")
            }
        }
    }

}
