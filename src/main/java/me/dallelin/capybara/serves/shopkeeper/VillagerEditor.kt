/*
 * Registers an operator-only "editvillager" command that acts on the customized villager the
 * player looks at within 5 blocks. The list, remove, add and backup subcommands all check that
 * target first, and do nothing if it is missing or not customized. The list and backup subcommands
 * walk the villager's recipe list in the same order, so the number printed by list is also the
 * backup key. Adding goes through a one-row storage menu whose close handler reads slots 0 to 2
 * and turns them into a trade.
 */
package me.dallelin.capybara.serves.shopkeeper

import java.io.File

import me.dallelin.capybara.taboolib.common.LifeCycle
import me.dallelin.capybara.taboolib.common.platform.Awake
import me.dallelin.capybara.taboolib.common.platform.PlatformFactory
import me.dallelin.capybara.taboolib.common.platform.command.PermissionDefault
import me.dallelin.capybara.taboolib.common.platform.command.command
import me.dallelin.capybara.taboolib.common.platform.service.PlatformIO
import me.dallelin.capybara.taboolib.module.ui.openMenu
import me.dallelin.capybara.taboolib.module.ui.type.Stored
import me.dallelin.capybara.taboolib.platform.util.buildItem
import me.dallelin.capybara.utils.VillagerUtils
import me.dallelin.capybara.utils.serializer.BukkitSerializer

import net.kyori.adventure.text.Component

import org.bukkit.Material
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.entity.Player
import org.bukkit.entity.Villager
import org.bukkit.inventory.ItemStack

object VillagerEditor {

    /**
     * Runs when the plugin is enabled, so the command exists from then on.
     */
    @Awake(LifeCycle.ENABLE)
    fun reg() {
        // By default only operators get the permission for every subcommand.
        command("editvillager", permissionDefault = PermissionDefault.OP) {
            literal("list") {
                execute<Player> { player, _, _ ->
                    player.getTargetEntity(5)?.let {
                        // With no target entity, or a target that is not customized, nothing is
                        // sent to the player.
                        if (with(VillagerUtils) { it.isCustomizedVillager() }) {
                            var slot = 0
                            with(VillagerManager) { player.notify("当前村民的交易内容 <gray>(物品1 物品2 结果)</gray>: ") }
                            for (recipe in (it as Villager).recipes) {
                                player.sendMessage(
                                    Component.text("${slot++}: ")
                                        .append(
                                            recipe.ingredients[0].displayName()
                                                .hoverEvent(recipe.ingredients[0].asHoverEvent())
                                        )
                                        .append(Component.text(" "))
                                        .append(
                                            if (recipe.ingredients.size > 1) {
                                                recipe.ingredients[1].displayName()
                                                    .hoverEvent(recipe.ingredients[1].asHoverEvent())
                                            } else {
                                                // A trade with a single ingredient shows an air item
                                                // in the second column, so every line keeps three
                                                // entries.
                                                ItemStack(Material.AIR).let { item ->
                                                    item.displayName().hoverEvent(item.asHoverEvent())
                                                }
                                            }
                                        )
                                        .append(Component.text(" "))
                                        .append(
                                            recipe.result.displayName().hoverEvent(recipe.result.asHoverEvent())
                                        )
                                )
                            }
                        }
                    }
                }
            }
            literal("remove") {
                // The free argument is the trade number taken from list; toInt() throws
                // NumberFormatException on text that is not a whole number.
                dynamic {
                    execute<Player> { player, _, argument ->
                        player.getTargetEntity(5)?.let {
                            if (with(VillagerUtils) { it.isCustomizedVillager() }) {
                                with(VillagerUtils) { (it as Villager).removeTrade(argument.toInt()) }
                                // The notice tells the player to run list again to see the
                                // numbering after the removal.
                                with(VillagerManager) { player.notify("成功移除了此交易, 请使用 list 重新查看序号") }
                            }
                        }
                    }
                }
            }
            literal("add") {
                execute<Player> { player, _, _ ->
                    player.getTargetEntity(5)?.let {
                        if (with(VillagerUtils) { it.isCustomizedVillager() }) {
                            openAddMenu(player, it as Villager)
                        }
                    }
                }
            }
            literal("backup") {
                execute<Player> { player, _, _ ->
                    player.getTargetEntity(5)?.let {
                        if (with(VillagerUtils) { it.isCustomizedVillager() }) {
                            // The backup is named after the villager's UUID, with no extension, in
                            // the plugin data folder.
                            val file = File(
                                PlatformFactory.getService<PlatformIO>().dataFolder,
                                it.uniqueId.toString()
                            )
                            // Starting from an empty file stops stale keys: a backup of 3 trades
                            // over an older one of 5 would otherwise keep keys 3 and 4.
                            if (file.exists()) {
                                file.delete()
                            }
                            file.createNewFile()
                            val yaml = YamlConfiguration.loadConfiguration(file)
                            var slot = 0
                            for (recipe in (it as Villager).recipes) {
                                // Keys are grouped per trade as "<n>.result", "<n>.item1" and,
                                // only for two-ingredient trades, "<n>.item2", each holding a
                                // Base64 item string.
                                yaml["$slot.result"] = BukkitSerializer.toBase64(recipe.result)
                                yaml["$slot.item1"] = BukkitSerializer.toBase64(recipe.ingredients[0])
                                if (recipe.ingredients.size > 1) {
                                    yaml["$slot.item2"] = BukkitSerializer.toBase64(recipe.ingredients[1])
                                }
                                slot += 1
                            }
                            yaml.save(file)
                            with(VillagerManager) { player.notify("此村民数据备份完成!") }
                        }
                    }
                }
            }
        }
    }

    /**
     * Slots 0, 1 and 2 are inputs, slot 3 is a locked info book and slot 8 is the save button.
     */
    private fun openAddMenu(player: Player, villager: Villager) {
        player.openMenu<Stored>("添加一个新的交易") {
            // Together with the rule below, this lets the player move items into the menu.
            handLocked(false)
            rows(1)
            set(3) {
                buildItem(Material.BOOK) {
                    name = "&f左边三格顺序依次为"
                    lore += "&7需求1 需求2 结果"
                    lore += ""
                    lore += "&e需求2 可留空, 其余必须填满"
                    colored()
                }
            }
            set(8) {
                buildItem(Material.KNOWLEDGE_BOOK) {
                    name = "&a保存并继续添加交易"
                    colored()
                }
            }
            // Cancelled so the info book cannot be taken out.
            onClick(3) {
                it.isCancelled = true
            }
            onClick(8) {
                // closing saves the trade through onClose, then a fresh menu is opened; the
                // click is cancelled so the button itself is not taken
                it.isCancelled = true
                player.closeInventory()
                // Each press opens a fresh menu with empty input slots, so trades can be added one
                // after another.
                openAddMenu(player, villager)
            }
            rule {
                // Any item is accepted in every slot from 0 to 8, and firstSlot always yields slot
                // 0.
                checkSlot(0..8) { _, _ ->
                    true
                }
                firstSlot { _, _ ->
                    0
                }
            }
            // Every close runs this handler, not only the save button, so closing with slots 0 and
            // 2 filled also adds a trade.
            onClose() {
                val ingredient1 = it.inventory.getItem(0)
                val ingredient2 = it.inventory.getItem(1)
                val result = it.inventory.getItem(2)
                // Only the second ingredient may be empty; getItem gives null for an empty slot,
                // so the check returns early with a notice and adds no trade.
                if (ingredient1 == null || result == null) {
                    return@onClose with(VillagerManager) { player.notify("非空物品为空!") }
                }
                with(VillagerUtils) { villager.addTrade(ingredient1, ingredient2, result) }
                with(VillagerManager) { player.notify("成功添加了新的交易!") }
            }
        }
    }
}
