// Stand-in for the Paper server API (org.bukkit.inventory): inventories, views, holders, slots, merchant
// recipes and item flags.
package org.bukkit.inventory

import net.kyori.adventure.text.Component
import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.entity.HumanEntity
import org.bukkit.event.inventory.InventoryType

interface InventoryHolder { fun getInventory(): Inventory }

enum class EquipmentSlot { HAND }

enum class ItemFlag { HIDE_ENCHANTS, HIDE_ATTRIBUTES, HIDE_UNBREAKABLE, HIDE_DESTROYS, HIDE_PLACED_ON, HIDE_ADDITIONAL_TOOLTIP, HIDE_DYE, HIDE_ARMOR_TRIM }

open class Inventory(val holder: InventoryHolder?, val size: Int, val type: InventoryType, var title: Component = Component.text(type.defaultTitle)) {
    private val slots = arrayOfNulls<ItemStack>(size)
    val viewers: MutableList<HumanEntity> = mutableListOf()
    /** The slots addItem and firstEmpty use. */
    protected open val storageSize get() = size

    /** Slot items are live: changing one changes the inventory. Empty slots are null. */
    val contents: Array<ItemStack?> get() = slots.copyOf()
    fun getItem(index: Int): ItemStack? = slots[index]?.takeUnless { it.type.isAir || it.amount <= 0 }
    fun setItem(index: Int, item: ItemStack?) { slots[index] = item?.takeUnless { it.type.isAir || it.amount <= 0 } }
    fun firstEmpty(): Int = (0 until storageSize).firstOrNull { getItem(it) == null } ?: -1
    fun clear() = slots.fill(null)
    fun isEmpty() = slots.all { it == null }

    /** Tops up similar stacks, then fills empty slots; returns what did not fit, by argument index. */
    open fun addItem(vararg items: ItemStack): HashMap<Int, ItemStack> = store(*items)
    internal fun store(vararg items: ItemStack): HashMap<Int, ItemStack> {
        val left = HashMap<Int, ItemStack>()
        items.forEachIndexed { idx, item ->
            if (item.type.isAir) return@forEachIndexed
            var n = item.amount
            val max = item.type.maxStackSize
            for (i in 0 until storageSize) {
                val s = getItem(i) ?: continue
                if (n > 0 && s.amount < max && s.isSimilar(item)) { val m = minOf(n, max - s.amount); s.amount += m; n -= m }
            }
            while (n > 0) {
                val e = firstEmpty()
                if (e < 0) break
                val m = minOf(n, max)
                setItem(e, item.clone().also { it.amount = m }); n -= m
            }
            if (n > 0) left[idx] = item.clone().also { it.amount = n }
        }
        return left
    }
}

/** Slots 0-8 hotbar, 9-35 storage, 36-39 armour, 40 off hand. */
class PlayerInventory internal constructor(val player: HumanEntity) : Inventory(null, 41, InventoryType.PLAYER) {
    override val storageSize get() = 36
    var heldItemSlot = 0
        set(v) { require(v in 0..8) { "Slot is not between 0 and 8 inclusive" }; field = v }
    var itemInMainHand: ItemStack
        get() = getItem(heldItemSlot) ?: ItemStack(Material.AIR)
        set(v) = setItem(heldItemSlot, v)
    var itemInOffHand: ItemStack
        get() = getItem(40) ?: ItemStack(Material.AIR)
        set(v) = setItem(40, v)
    override fun addItem(vararg items: ItemStack): HashMap<Int, ItemStack> {
        items.forEach { Bukkit.show(player.name, "got $it") }
        return store(*items)
    }
}

/** Raw slots: the top inventory first, then the player's storage 9-35, then the hotbar 0-8. */
class InventoryView(val topInventory: Inventory, val bottomInventory: Inventory, val player: HumanEntity, val title: String) {
    /** The item on the player's cursor; a left click on an empty slot puts it down. */
    var cursor: ItemStack? = null
    val type get() = topInventory.type
    fun countSlots() = topInventory.size + 36
    fun getInventory(rawSlot: Int): Inventory? = when {
        rawSlot < 0 || rawSlot >= countSlots() -> null
        rawSlot < topInventory.size -> topInventory
        else -> bottomInventory
    }
    fun convertSlot(rawSlot: Int): Int =
        if (rawSlot < topInventory.size) rawSlot else (rawSlot - topInventory.size).let { if (it < 27) it + 9 else it - 27 }
    fun getItem(rawSlot: Int) = getInventory(rawSlot)?.getItem(convertSlot(rawSlot))
}

interface Merchant { var recipes: List<MerchantRecipe> }

class MerchantRecipe @JvmOverloads constructor(val result: ItemStack, var maxUses: Int, var uses: Int = 0) {
    private val ingredientList = mutableListOf<ItemStack>()
    val ingredients: List<ItemStack> get() = ingredientList.map { it.clone() }
    fun addIngredient(item: ItemStack) {
        require(ingredientList.size < 2) { "MerchantRecipe can only have maximum 2 ingredients" }
        ingredientList += item.clone()
    }
}
