/*
 * Registers an operator-only playernpc command that spawns a persistent player-shaped NPC one
 * block above the block the sender is looking at. The id, color, name and icon arguments are
 * nested, so all four must be given in that order. With no arguments the sender only gets a usage
 * line. The NPC looks at nearby players and shows a two-line title: a bold icon in a shade derived
 * from the color, then the name in the color itself.
 */
package me.dallelin.capybara.serves.adyeshach

import ink.ptms.adyeshach.core.Adyeshach
import ink.ptms.adyeshach.core.entity.manager.ManagerType
import ink.ptms.adyeshach.core.entity.type.AdyHuman
import ink.ptms.adyeshach.core.entity.EntityTypes
import ink.ptms.adyeshach.impl.entity.controller.ControllerLookAtPlayer
import ink.ptms.adyeshach.impl.entity.trait.impl.setTraitTitle
import ink.ptms.adyeshach.impl.entity.trait.impl.setTraitTitleHeight
import me.dallelin.capybara.taboolib.common.LifeCycle
import me.dallelin.capybara.taboolib.common.platform.Awake
import me.dallelin.capybara.taboolib.common.platform.command.PermissionDefault
import me.dallelin.capybara.taboolib.common.platform.command.command
import me.dallelin.capybara.utils.modifiedColorCode
import org.bukkit.entity.Player

object PlayerCreateUtils {

    /**
     * Resolved on first use, so the API is queried only when an NPC is spawned. NPCs created here
     * go to the persistent public manager.
     */
    private val manager by lazy { Adyeshach.api().getPublicEntityManager(ManagerType.PERSISTENT) }

    @Awake(LifeCycle.ENABLE)
    fun reg() {
        command(
            name = "playernpc",
            permissionDefault = PermissionDefault.OP) {
            execute<Player> { sender, _, _ ->
                sender.sendMessage("id, color, name, icon")
            }
            dynamic(name = "id") {
                dynamic(name = "color") {
                    dynamic("name") {
                        dynamic("icon") {
                            execute<Player> { sender, context, _ ->
                                // spawn the NPC one block above the block the player is looking at
                                sender.getTargetBlockExact(5)?.location?.run {
                                    add(0.0, 1.0, 0.0)
                                }?.let {
                                    // If no block is targeted within 5 blocks, the chain is null
                                    // and no NPC is created.
                                    manager.create(EntityTypes.PLAYER, it) { with(it) {
                                        // The create callback receives a general entity; this cast
                                        // assumes the PLAYER type yields an AdyHuman.
                                        this as AdyHuman
                                        registerController(ControllerLookAtPlayer(this, 8.0, 1.0))

                                        this.setId(context.get("id"))
                                        val color = context.get("color")
                                        val name = context.get("name")
                                        // The icon line uses this shade, derived from the color
                                        // with 0.7f, while the name line uses the color unchanged.
                                        val nameColor = modifiedColorCode(color, 0.7f)

                                        // The name is left empty, so the visible label comes from
                                        // the title lines.
                                        this.setName("")
                                        this.setTraitTitleHeight(-0.15)
                                        this.setTraitTitle(listOf(
                                            "&{$nameColor}&l${context.get("icon")}",
                                            "&{$color}$name",
                                        ))
                                    } }.respawn()
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
