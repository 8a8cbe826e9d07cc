/*
 * Keeps shopkeeper NPCs in step with the shopkeeper config, where each top-level key holds a
 * villager's uuid, serialized location, skin, name and color. On enable, and on refresh, a
 * temporary Adyeshach player entity is spawned for each key with a location, using the id
 * "shopkeeper-<uuid>". The create command spawns a real villager, writes and saves its entry, then
 * builds the NPC from that entry; remove deletes the villager, the entry and any NPC with that id.
 * The set commands only change the saved config, and migrate copies trades from save.yml onto a
 * targeted villager.
 */
package me.dallelin.capybara.serves.shopkeeper

import ink.ptms.adyeshach.core.Adyeshach
import ink.ptms.adyeshach.core.entity.EntityTypes
import ink.ptms.adyeshach.core.entity.manager.ManagerType
import ink.ptms.adyeshach.core.entity.type.AdyHuman
import ink.ptms.adyeshach.impl.entity.controller.ControllerLookAtPlayer
import ink.ptms.adyeshach.impl.entity.trait.impl.setTraitTitle
import ink.ptms.adyeshach.impl.entity.trait.impl.setTraitTitleHeight

import java.io.File
import java.util.UUID

import me.dallelin.capybara.CapybaraMachinery
import me.dallelin.capybara.taboolib.common.LifeCycle
import me.dallelin.capybara.taboolib.common.platform.Awake
import me.dallelin.capybara.taboolib.common.platform.PlatformFactory
import me.dallelin.capybara.taboolib.common.platform.command.PermissionDefault
import me.dallelin.capybara.taboolib.common.platform.command.command
import me.dallelin.capybara.taboolib.common.platform.service.PlatformIO
import me.dallelin.capybara.utils.buildMessage
import me.dallelin.capybara.utils.modifiedColorCode
import me.dallelin.capybara.utils.whiteColorCode
import me.dallelin.capybara.utils.VillagerUtils
import me.dallelin.capybara.utils.serializer.BukkitSerializer

import org.bukkit.Location
import org.bukkit.command.CommandSender
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.entity.Player
import org.bukkit.entity.Villager

object VillagerManager {

    /**
     * Lazy, so the Adyeshach API is first looked up when an NPC is built or removed, not when the
     * object loads.
     */
    private val manager by lazy { Adyeshach.api().getPublicEntityManager(ManagerType.TEMPORARY) }

    private val color = "#7e867c"
    private val prefix = whiteColorCode(color)

    @Awake(LifeCycle.ENABLE)
    fun load() {
        // Keys without a location string are skipped and get no NPC.
        CapybaraMachinery.shopkeeper.getKeys(false).forEach { key ->
            val location = CapybaraMachinery.shopkeeper.getString(key + ".location") ?: return@forEach
            remake(BukkitSerializer.toLocation(location), key)
        }
    }

    @Awake(LifeCycle.ENABLE)
    fun reg() {

        command("makevillager", permissionDefault = PermissionDefault.OP) {
            literal("create") {
                dynamic {
                    execute<Player> { sender, _, arg ->
                        val loc = sender.getTargetBlockExact(5)?.location?.add(0.5, 1.0, 0.5) ?: return@execute

                        val villager = VillagerUtils.makeVillager(loc)
                        CapybaraMachinery.shopkeeper.set("$arg.uuid", villager.uniqueId.toString())
                        CapybaraMachinery.shopkeeper.set("$arg.location", BukkitSerializer.toRawString(villager.location))
                        CapybaraMachinery.shopkeeper.set("$arg.skin", "example_merchant")
                        CapybaraMachinery.shopkeeper.set("$arg.name", "孤儿商人")
                        CapybaraMachinery.shopkeeper.set("$arg.color", "#ffffff")
                        CapybaraMachinery.shopkeeper.saveToFile()

                        // Runs after the entry is saved because remake reads skin, name, color and
                        // uuid back from the config under this key.
                        remake(loc, arg)

                        sender.notify("创建成功, 使用 /shopkeeperutils 开始编辑!")
                    }
                }
            }
            literal("remove") {
                dynamic {
                    execute<Player> { sender, _, arg ->
                        val uuid = CapybaraMachinery.shopkeeper.getString("$arg.uuid")
                        // The villager is looked up only in the sender's world; if the uuid is
                        // absent or the entity is not found there, the config is left unchanged
                        // and the not-found message is sent.
                        uuid?.let { sender.world.getEntity(UUID.fromString(it)) }?.run {
                            remove()
                            CapybaraMachinery.shopkeeper.set(arg, null)
                            CapybaraMachinery.shopkeeper.saveToFile()
                            // Matches the id format built in remake, so only the NPC for this
                            // villager's uuid is removed.
                            manager.entities.filter { it.id == "shopkeeper-" + uuid }.forEach { it.remove() }

                            sender.notify("成功移除了村民 $arg")
                        } ?: sender.notify("没有找到ID为 $arg 的村民")

                    }
                }
            }
            literal("list") {
                execute<Player> { sender, _, _ ->
                    CapybaraMachinery.shopkeeper.getKeys(false).forEach {
                        sender.notify("找到自定义村民: $it")
                    }
                }
            }
        }

        command("shopkeeperutils", permissionDefault = PermissionDefault.OP) {
            literal("refresh") {
                execute<Player> { _, _, _ ->
                    manager.entities.filter { it.id.startsWith("shopkeeper-") }.forEach { it.remove() }

                    CapybaraMachinery.shopkeeper.reload()
                    load()
                }
            }
            literal("set") {
                dynamic("id") {
                    literal("skin") {
                        dynamic("skin") {
                            execute<Player> { _, context, _ ->
                                CapybaraMachinery.shopkeeper.set("${context.get("id")}.skin", context.get("skin"))
                                CapybaraMachinery.shopkeeper.saveToFile()
                            }
                        }
                    }
                    literal("name") {
                        // The color argument comes before the name, and both are saved together.
                        dynamic("color") {
                            dynamic("name") {
                                execute<Player> { _, context, _ ->
                                    CapybaraMachinery.shopkeeper.set("${context.get("id")}.name", context.get("name"))
                                    CapybaraMachinery.shopkeeper.set("${context.get("id")}.color", context.get("color"))
                                    CapybaraMachinery.shopkeeper.saveToFile()
                                }
                            }
                        }
                    }
                }
            }
            literal("migrate") {
                dynamic {
                    execute<Player> { sender, _, argument ->
                        val entity = sender.getTargetEntity(5) ?: return@execute
                        // Only villagers that VillagerUtils reports as customized are accepted;
                        // any other target is ignored.
                        if (!with(VillagerUtils) { entity.isCustomizedVillager() }) return@execute

                        migrate(entity as Villager, argument)
                    }
                }
            }
        }
    }

    private fun remake(location: Location, name: String) {
        manager.create(EntityTypes.PLAYER, location) {
            it.registerController(
                ControllerLookAtPlayer(
                    it, 8.0, 1.0
                )
            )
            it.setTraitTitleHeight(0.0)
            // Uses the stored uuid in the id, falling back to the key itself when no uuid is
            // stored.
            it.setId("shopkeeper-" + CapybaraMachinery.shopkeeper.getString("$name.uuid", name))


            // The skin is applied only when one is stored, and the cape is then turned off.
            CapybaraMachinery.shopkeeper.getString("$name.skin", null)?.let { skin ->
                (it as AdyHuman).setTexture(skin)
                it.setSkinCapeEnabled(false)
            }
            val color = CapybaraMachinery.shopkeeper.getString("$name.color", null)
            val displayname = CapybaraMachinery.shopkeeper.getString("$name.name", null)

            (it as AdyHuman).setName("")
            it.setTraitTitle(null)

            displayname?.run {
                // The icon line uses the stored color adjusted by modifiedColorCode with 0.7, and
                // the name line uses the color unchanged; a stored name therefore needs a stored
                // color as well.
                val nameColor = modifiedColorCode(color!!, 0.7f)
                it.setTraitTitle(
                    listOf(
                        "&{$nameColor}&l🛒",
                        "&{$color}$displayname"
                    )
                )
            } ?: it.setTraitTitle(
                listOf(
                    "&{#ffffff}&l🛒",
                    "&{#ffffff}孤儿商人"
                )
            )
        }
    }

    private fun migrate(villager: Villager, old: String) {
        // Reads save.yml from the plugin data folder fresh on each call, apart from the shopkeeper
        // config.
        val config = YamlConfiguration.loadConfiguration(
            File(
                PlatformFactory.getService<PlatformIO>().dataFolder,
                "save.yml"
            )
        )

        config.getKeys(false)
            .filter {
                // Only keys that parse as integers and whose name equals the given old name match;
                // any exception, such as a non-numeric key, just excludes that key.
                try {
                    Integer.parseInt(it)
                    config.getString("$it.name") == old
                } catch (e: Exception) { false }
            }.forEach {
                // Every matching entry must have a recipes section, and each slot must hold
                // resultItem and item1; item2 may be missing and is passed as null.
                val data = config.getConfigurationSection("$it.recipes")!!

                data.getKeys(false).forEach { slot ->
                    val result = data.getItemStack("$slot.resultItem")!!
                    val item1 = data.getItemStack("$slot.item1")!!
                    val item2 = data.getItemStack("$slot.item2")

                    // Trades are added in the order the slot keys are returned, and matches from
                    // several entries all land on the same villager.
                    with(VillagerUtils) { villager.addTrade(item1, item2, result) }
                }
            }


    }

    /**
     * Sends the text through buildMessage with this object's color and prefix, so every command
     * reply shares one style.
     */
    fun CommandSender.notify(string: String) {
        this.sendMessage(
            buildMessage(
                "村民", string, color, prefix
            )
        )
    }
}
