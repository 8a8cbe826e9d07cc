/*
 * Backpack items are run through their open, edit and close cycle. A right-click loads the pack's
 * stored items from the database on an async task and opens a chest-like inventory back on the
 * main thread. Closing it writes the contents back and clears the lock. A random dirty token,
 * stored on the item and in the table, marks the pack as open so one pack is not loaded twice at
 * once. While the pack is open, clicks and drops are filtered so shulker boxes, other backpacks
 * and the open backpack item itself cannot be moved in or out.
 */
package me.dallelin.capybara.serves.backpack

import java.util.UUID
import me.dallelin.capybara.data.DatabaseManager
import me.dallelin.capybara.serves.backpack.objects.BackpackHolder
import me.dallelin.capybara.serves.backpack.objects.BackpackItem
import me.dallelin.capybara.taboolib.common.platform.event.SubscribeEvent
import me.dallelin.capybara.taboolib.common.platform.function.submit
import me.dallelin.capybara.taboolib.common.platform.function.submitAsync
import me.dallelin.capybara.taboolib.module.chat.uncolored
import net.kyori.adventure.text.Component
import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.event.inventory.ClickType
import org.bukkit.event.inventory.InventoryClickEvent
import org.bukkit.event.inventory.InventoryCloseEvent
import org.bukkit.event.inventory.InventoryType
import org.bukkit.event.player.PlayerDropItemEvent
import org.bukkit.event.player.PlayerInteractEvent
import org.bukkit.inventory.EquipmentSlot
import org.bukkit.inventory.ItemStack
import org.bukkit.persistence.PersistentDataType

object BackpacksListener {

    @SubscribeEvent
    fun e(e: PlayerInteractEvent) {
        // Only main-hand right-clicks pass, so the off-hand copy of the same interaction does not
        // open a second inventory.
        if (e.hand != EquipmentSlot.HAND || !e.action.isRightClick) return

        val player = e.player
        val item = e.item ?: return

        if (!with(BackpackUtils) { item.isBackpack() }) return

        val size = with(BackpackUtils) { item.getPackSize() }

        // A pack size of -1 marks an ender-chest backpack: it opens the player's ender chest and
        // never touches the database.
        if (size == -1) {
            player.openInventory(player.enderChest)
            return
        }

        // Size counts rows, so 0 or below opens nothing, and a size of 3 gives 3 * 9 = 27 slots
        // further down.
        if (size < 1) return

        // isNew travels in the BackpackHolder to the close handler, where it picks createBackpack
        // over saveItem.
        var isNew = false

        // 如果是新背包, 则分配 ID
        if (!item.pdc().has(Backpacks.keyID)) {
            item.editMeta {
                it.persistentDataContainer.set(Backpacks.keyID, PersistentDataType.STRING, UUID.randomUUID().toString())
                it.persistentDataContainer.set(Backpacks.keyOwner, PersistentDataType.STRING, player.uniqueId.toString())
            }
            isNew = true
        }

        // 若背包已经被打开, previousDirty 将不是 null, 如果没打开, 先把它标记.
        val previousDirty = item.pdc().get(Backpacks.keyDirty, PersistentDataType.STRING)
        // The ID was written just above for items that lacked one, so it is present here.
        val packId = UUID.fromString(item.pdc().get(Backpacks.keyID, PersistentDataType.STRING)!!)
        // A fresh token for each open: the old token goes to getPackByID, and the new one is
        // stored on the item now and in the table after the load.
        val dirty = UUID.randomUUID()
        item.editMeta {
            it.persistentDataContainer.set(Backpacks.keyDirty, PersistentDataType.STRING, dirty.toString())
        }

        // Cancelling stops the item's default right-click use.
        e.isCancelled = true

        // 处理 UI
        submitAsync {
            // pack 如果为空且不是新创建的, 表示没有这个背包
            val context = DatabaseManager.tableBackpacks.getPackByID(packId, previousDirty)
            // A new pack has no row yet, so a null load is only refused for existing packs.
            if (context == null && !isNew) {
                with(Backpacks) { player.notify("这个背包可能已经在别处被打开或没有此背包!") }
                return@submitAsync
            }

            if (!isNew) DatabaseManager.tableBackpacks.markAsDirty(packId, dirty.toString())

            val list = context ?: listOf() // 新背包返回值为 null
            val backpack = BackpackItem(packId, list)
            submit {
                // The holder keeps the pack, the clicked ItemStack and isNew, which the close,
                // click and drop handlers read back.
                val ui = Bukkit.createInventory(BackpackHolder(backpack, item, isNew), size * 9, item.title())
                backpack.allItems().forEachIndexed { index, item ->
                    if (index <= ui.size - 1) {
                        ui.setItem(index, item)
                    }
                }
                player.openInventory(ui)
            }
        }
    }

    @SubscribeEvent
    fun e(e: InventoryCloseEvent) {
        val inventory = e.inventory
        val holder = inventory.holder

        if (holder is BackpackHolder) {

            // Contents are copied into the BackpackItem on the main thread before the async task
            // saves it.
            holder.backpackItem.saveIn(inventory)

            // 清除物品上的 dirty 标记
            val itemStack = holder.itemStack
            itemStack.editMeta {
                it.persistentDataContainer.remove(Backpacks.keyDirty)
            }

            submitAsync {
                // 如果是新创建的背包, 就为他分配空间
                if (holder.isNew) {
                    DatabaseManager.tableBackpacks.createBackpack(holder.backpackItem, e.player.uniqueId)
                } else {
                    // The table mark is cleared here, after the item's tag was already removed
                    // synchronously above.
                    DatabaseManager.tableBackpacks.unMark(holder.backpackItem.packid)
                    DatabaseManager.tableBackpacks.saveItem(holder.backpackItem)
                }
            }
        }
    }

    @SubscribeEvent
    fun e(e: InventoryClickEvent) {
        val holder = e.inventory.holder

        if (holder is BackpackHolder) {

            when (e.click) {
                // 热键位
                ClickType.NUMBER_KEY -> {
                    // 点击的不是玩家背包时, 检查热键栏中的物品
                    if (e.clickedInventory!!.type != InventoryType.PLAYER) {
                        /* 判断热键栏中的物品是否允许放入背包 */
                        if (!e.whoClicked.inventory.getItem(e.hotbarButton).isAllowed()) {
                            // A number key over a backpack slot swaps in that hotbar item, so the
                            // hotbar item is what gets checked.
                            e.isCancelled = true
                        }
                    }
                }
                // 副手位
                ClickType.SWAP_OFFHAND -> {
                    if (e.clickedInventory!!.type != InventoryType.PLAYER) {
                        // 副手物品不允许放入时取消
                        if (!e.whoClicked.inventory.itemInOffHand.isAllowed()) {
                            e.isCancelled = true
                        }
                    } else {
                        /* 不允许移动当前打开的背包物品本身 */
                        if (e.currentItem != null) {
                            // In the player's own inventory, an off-hand swap could move the open
                            // backpack item, which isSimilar matches against the holder's stack.
                            if (e.currentItem!!.isSimilar(holder.itemStack)) {
                                e.isCancelled = true
                            }
                        }
                    }
                }
                else -> {
                    // 判断当前物品, 以及放入背包格子的光标物品, 是否允许放入
                    if (!e.currentItem.isAllowed() || (e.clickedInventory === e.inventory && !e.cursor.isAllowed())) {
                        // The clicked slot's item is checked wherever it is, the cursor item only
                        // when the click lands in the backpack itself.
                        e.isCancelled = true
                    }
                }
            }
        }
    }

    @SubscribeEvent
    fun e(e: PlayerDropItemEvent) {
        val inventory = e.player.openInventory.topInventory
        val holder = inventory.holder

        if (holder is BackpackHolder) {
            val item = e.itemDrop.itemStack
            // Dropping the open backpack item is blocked while its inventory is the top one.
            if (item.isSimilar(holder.itemStack)) {
                e.isCancelled = true
            }
        }
    }

    private fun ItemStack.pdc() = this.itemMeta.persistentDataContainer

    private fun ItemStack?.isAllowed(): Boolean {
        // Null and air count as allowed, so empty slots and empty cursors never cancel a click.
        if (this == null || this.type == Material.AIR) return true

        // The name suffix matches shulker boxes of every colour.
        if (this.type.toString().endsWith("SHULKER_BOX")) return false

        if (with(BackpackUtils) { isBackpack() }) return false

        return true
    }

    /**
     * Builds the inventory title: the item's translated base name, or its display name with
     * formatting stripped.
     */
    fun ItemStack.title(): Component {
        // 如果没有 ItemMeta, 返回基本物品的翻译名称.
        if (!this.hasItemMeta()) {
            return Component.translatable(this.translationKey())
        }

        // 如果没有设置显示名称, 返回基本物品的翻译名称.
        if (!this.itemMeta.hasDisplayName()) {
            return Component.translatable(this.translationKey())
        }

        // 如果有设置显示名称, 去掉颜色等其他格式, 只返回一个自定义文本.
        return Component.text(this.itemMeta.displayName.uncolored())
    }
}
