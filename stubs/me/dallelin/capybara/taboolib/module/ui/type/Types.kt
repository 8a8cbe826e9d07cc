// Stand-in for TabooLib (module.ui.type): the chest menus Basic (locked), Linked (paged elements) and Stored (rule-checked slots).
package me.dallelin.capybara.taboolib.module.ui.type

import me.dallelin.capybara.taboolib.module.ui.ClickEvent
import me.dallelin.capybara.taboolib.module.ui.MenuHolder
import org.bukkit.Bukkit
import org.bukkit.entity.Player
import org.bukkit.event.inventory.ClickType
import org.bukkit.event.inventory.InventoryClickEvent
import org.bukkit.event.inventory.InventoryCloseEvent
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.ItemStack

open class Basic(val title: String = "chest") {
    var viewer: Player? = null
    var rows = 1
        protected set
    var handLocked = true
        protected set
    protected var layout = listOf<String>()
    private val charItems = HashMap<Char, () -> ItemStack>()
    private val slotItems = HashMap<Int, () -> ItemStack>()
    private val charClicks = HashMap<Char, MutableList<(ClickEvent) -> Unit>>()
    private val slotClicks = HashMap<Int, MutableList<(ClickEvent) -> Unit>>()
    private val clicks = ArrayList<(ClickEvent) -> Unit>()
    val closeCallbacks = ArrayList<(InventoryCloseEvent) -> Unit>()

    fun rows(rows: Int) { this.rows = rows.coerceIn(1, 6) }

    fun map(vararg layout: String) {
        this.layout = layout.toList()
        rows = maxOf(rows, layout.size.coerceAtMost(6))
    }

    fun handLocked(locked: Boolean) { handLocked = locked }

    fun set(slot: Char, item: ItemStack, onClick: ClickEvent.() -> Unit = {}) {
        charItems[slot] = { item }
        charClicks.getOrPut(slot) { ArrayList() } += onClick
    }

    fun set(slot: Char, itemProvider: () -> ItemStack) { charItems[slot] = itemProvider }

    fun set(slot: Int, item: ItemStack, onClick: ClickEvent.() -> Unit = {}) {
        slotItems[slot] = { item }
        slotClicks.getOrPut(slot) { ArrayList() } += onClick
    }

    fun set(slot: Int, itemProvider: () -> ItemStack) { slotItems[slot] = itemProvider }

    /** A callback for every click; [lock] also keeps the player's own inventory locked. */
    fun onClick(lock: Boolean = false, callback: (ClickEvent) -> Unit = {}) {
        if (lock) handLocked = true
        clicks += callback
    }

    fun onClick(slot: Int, callback: (ClickEvent) -> Unit) { slotClicks.getOrPut(slot) { ArrayList() } += callback }

    fun onClose(callback: (InventoryCloseEvent) -> Unit) { closeCallbacks += callback }

    fun getSlots(c: Char): List<Int> = layout.flatMapIndexed { r, line ->
        line.take(9).mapIndexedNotNull { i, ch -> if (ch == c) r * 9 + i else null }
    }

    fun getFirstSlot(c: Char): Int = getSlots(c).firstOrNull() ?: -1

    fun charAt(slot: Int): Char = layout.getOrNull(slot / 9)?.getOrNull(slot % 9) ?: ' '

    open fun build(): Inventory {
        val holder = MenuHolder(this)
        val inv = Bukkit.createInventory(holder, rows * 9, title)
        holder.inv = inv
        fill(inv)
        return inv
    }

    /** Writes the menu's items into [inv]. */
    open fun fill(inv: Inventory) {
        charItems.forEach { (c, f) -> getSlots(c).filter { it < inv.size }.forEach { inv.setItem(it, f()) } }
        slotItems.forEach { (s, f) -> if (s in 0 until inv.size) inv.setItem(s, f()) }
    }

    open fun click(e: InventoryClickEvent) {
        val size = e.inventory.size
        val top = e.rawSlot in 0 until size
        if (top || handLocked) e.isCancelled = true
        dispatch(e, top)
    }

    protected open fun dispatch(e: InventoryClickEvent, top: Boolean): ClickEvent {
        val ev = ClickEvent(e, e.rawSlot, if (top) charAt(e.rawSlot) else ' ')
        if (top) (slotClicks[e.rawSlot] ?: charClicks[ev.slot])?.toList()?.forEach { it(ev) }
        clicks.toList().forEach { it(ev) }
        return ev
    }
}

open class Linked<T>(title: String = "chest") : Basic(title) {
    var page = 0
        private set
    private var slots = listOf<Int>()
    private var elementsCallback: () -> List<T> = { emptyList() }
    private var generate: ((Player, T, Int, Int) -> ItemStack)? = null
    private var elementClick: (ClickEvent, T) -> Unit = { _, _ -> }
    private var prev: Pair<Int, (Int, Boolean) -> ItemStack>? = null
    private var next: Pair<Int, (Int, Boolean) -> ItemStack>? = null
    private var shown = mapOf<Int, T>()
    private var all = listOf<T>()

    fun slots(slots: List<Int>) { this.slots = slots }
    fun slotsBy(c: Char) { slots = getSlots(c) }
    fun elements(elements: () -> List<T>) { elementsCallback = elements }
    fun onGenerate(callback: (player: Player, element: T, index: Int, slot: Int) -> ItemStack) { generate = callback }
    fun onClick(callback: (event: ClickEvent, element: T) -> Unit) { elementClick = callback }
    fun setPreviousPage(slot: Int, callback: (page: Int, hasPreviousPage: Boolean) -> ItemStack) { prev = slot to callback }
    fun setNextPage(slot: Int, callback: (page: Int, hasNextPage: Boolean) -> ItemStack) { next = slot to callback }

    fun hasPreviousPage() = page > 0
    fun hasNextPage() = slots.isNotEmpty() && (page + 1) * slots.size < all.size

    override fun build(): Inventory {
        all = elementsCallback()
        return super.build()
    }

    override fun fill(inv: Inventory) {
        super.fill(inv)
        val p = viewer ?: return
        val onPage = all.drop(page * slots.size).take(slots.size)
        shown = slots.zip(onPage).toMap()
        generate?.let { g -> onPage.forEachIndexed { i, el -> inv.setItem(slots[i], g(p, el, page * slots.size + i, slots[i])) } }
        // Each page button is drawn only when that page exists, and its callback always gets true;
        // TabooLib's Linked draws it on every page and passes whether the page exists.
        prev?.let { (s, f) -> if (hasPreviousPage()) inv.setItem(s, f(page, true)) }
        next?.let { (s, f) -> if (hasNextPage()) inv.setItem(s, f(page, true)) }
    }

    override fun dispatch(e: InventoryClickEvent, top: Boolean): ClickEvent {
        val ev = super.dispatch(e, top)
        if (!top) return ev
        val p = e.whoClicked as? Player ?: return ev
        when {
            e.rawSlot == prev?.first && hasPreviousPage() -> { page--; p.openInventory(build()) }
            e.rawSlot == next?.first && hasNextPage() -> { page++; p.openInventory(build()) }
            else -> shown[e.rawSlot]?.let { elementClick(ev, it) }
        }
        return ev
    }
}

open class Stored(title: String = "chest") : Basic(title) {
    private class Rule(val range: IntRange, val check: (Inventory, ItemStack?) -> Boolean)

    private val rules = ArrayList<Rule>()
    private var first: (Inventory, ItemStack) -> Int = { _, _ -> -1 }

    inner class Rules {
        fun checkSlot(range: IntRange, check: (inventory: Inventory, item: ItemStack?) -> Boolean) { rules += Rule(range, check) }
        fun firstSlot(callback: (inventory: Inventory, item: ItemStack) -> Int) { first = callback }
    }

    fun rule(func: Rules.() -> Unit) { Rules().func() }

    private fun accepts(inv: Inventory, slot: Int, item: ItemStack?) = rules.any { slot in it.range && it.check(inv, item) }

    override fun click(e: InventoryClickEvent) {
        val inv = e.inventory
        val top = e.rawSlot in 0 until inv.size
        val moved = if (e.click == ClickType.NUMBER_KEY) e.whoClicked.inventory.getItem(e.hotbarButton) else e.currentItem
        when {
            top -> if (!accepts(inv, e.rawSlot, moved)) e.isCancelled = true
            handLocked -> e.isCancelled = true
            (e.click == ClickType.SHIFT_LEFT || e.click == ClickType.SHIFT_RIGHT) && moved != null -> {
                // shift-click from the player's inventory: the rules pick the slot
                e.isCancelled = true
                val want = first(inv, moved)
                val slot = if (want in 0 until inv.size && inv.getItem(want) == null && accepts(inv, want, moved)) want
                else (0 until inv.size).firstOrNull { inv.getItem(it) == null && accepts(inv, it, moved) }
                if (slot != null) { inv.setItem(slot, moved); e.currentItem = null }
            }
        }
        dispatch(e, top)
    }
}
