// Stand-in for the Paper server API (org.bukkit.entity): entities of the flat world, players with their
// inventories, ender chest, open view, target block/entity and vehicle; villagers with trades.
package org.bukkit.entity

import net.kyori.adventure.text.Component
import org.bukkit.Bukkit
import org.bukkit.Instrument
import org.bukkit.Location
import org.bukkit.Note
import org.bukkit.attribute.Attribute
import org.bukkit.attribute.AttributeInstance
import org.bukkit.block.Block
import org.bukkit.command.CommandSender
import org.bukkit.event.entity.EntityDamageByEntityEvent
import org.bukkit.event.entity.EntityDamageEvent
import org.bukkit.event.inventory.InventoryCloseEvent
import org.bukkit.event.inventory.InventoryType
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryHolder
import org.bukkit.inventory.InventoryView
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.Merchant
import org.bukkit.inventory.MerchantRecipe
import org.bukkit.inventory.PlayerInventory
import org.bukkit.inventory.meta.BookMeta
import org.bukkit.persistence.PersistentDataContainer
import org.bukkit.plugin.Plugin
import java.util.UUID

enum class EntityType(val maxHealth: Double = 0.0) {
    PLAYER(20.0), VILLAGER(20.0), WANDERING_TRADER(20.0), ZOMBIE(20.0), COW(10.0), IRON_GOLEM(100.0), WITHER(300.0), EGG, DROPPED_ITEM;

    val entityClass: Class<out Entity> get() = when (this) {
        PLAYER -> Player::class.java; VILLAGER -> Villager::class.java; EGG -> Egg::class.java
        DROPPED_ITEM -> Item::class.java; else -> LivingEntity::class.java
    }
    internal fun create(loc: Location): Entity = when (this) {
        VILLAGER -> Villager(loc)
        PLAYER, EGG, DROPPED_ITEM -> throw IllegalArgumentException("Cannot spawn an entity for $this")
        else -> LivingEntity(this, loc)
    }
}

open class Entity internal constructor(val type: EntityType, location: Location) {
    val entityId = Bukkit.nextEntityId()
    open val uniqueId: UUID = UUID.randomUUID()
    open val name: String get() = type.name
    var location: Location = location.clone()
        get() = field.clone()
        set(v) { field = v.clone() }
    val world get() = location.world
    val persistentDataContainer = PersistentDataContainer()
    var isDead = false
        internal set
    val isValid get() = !isDead
    var vehicle: Entity? = null
        internal set
    var isInvulnerable = false
    var isInvisible = false
    private var gravity = true
    fun setGravity(gravity: Boolean) { this.gravity = gravity }
    open fun remove() {
        if (isDead) return
        isDead = true
        world.entities.remove(this)
        Bukkit.show("world", "removed $type #$entityId")
    }
    override fun toString() = "$type #$entityId"
}

open class LivingEntity internal constructor(type: EntityType, location: Location) : Entity(type, location) {
    private val attributes = mutableMapOf(Attribute.GENERIC_MAX_HEALTH to AttributeInstance(Attribute.GENERIC_MAX_HEALTH, type.maxHealth))
    val maxHealth get() = attributes.getValue(Attribute.GENERIC_MAX_HEALTH).value
    var health = type.maxHealth
    var killer: Player? = null
        internal set
    var lastDamageCause: EntityDamageEvent? = null
    private var ai = true
    /**
     * The AI flag is only stored and nothing here reads it. On the server, turning AI off stops
     * the mob from moving and acting on its own.
     */
    fun setAI(ai: Boolean) { this.ai = ai }
    fun getAttribute(attribute: Attribute): AttributeInstance? = attributes[attribute]

    /** Hurts the entity as the server does: invulnerable ones take nothing, the event may cancel it. */
    fun damage(event: EntityDamageEvent): Boolean {
        if (isInvulnerable || isDead || !event.callEvent()) return false
        lastDamageCause = event
        health = maxOf(0.0, health - event.damage)
        if (health <= 0.0) {
            val d = (event as? EntityDamageByEntityEvent)?.damager
            killer = d as? Player ?: (d as? Projectile)?.shooter as? Player
            Bukkit.show("world", "$type #$entityId died" + (killer?.let { " (killed by ${it.name})" } ?: ""))
            if (this !is Player) remove()
        }
        return true
    }
}

open class HumanEntity internal constructor(type: EntityType, location: Location) : LivingEntity(type, location) {
    val inventory = PlayerInventory(this)
    val enderChest = Inventory(null, 27, InventoryType.ENDER_CHEST, Component.text("Ender Chest"))
    private val crafting = Inventory(null, 5, InventoryType.CRAFTING, Component.text("Crafting"))
    private val defaultView = InventoryView(crafting, inventory, this, "Crafting")
    /** The open view; the player's own (crafting) view when nothing is open. */
    var openInventory: InventoryView = defaultView
        private set
    private var closing: InventoryView? = null

    private fun show(line: String) = Bukkit.show(name, line)

    private fun open(inv: Inventory): InventoryView {
        closeInventory()
        val v = InventoryView(inv, inventory, this, Bukkit.plain(inv.title))
        inv.viewers += this
        openInventory = v
        return v
    }

    fun openInventory(inventory: Inventory): InventoryView? {
        val v = open(inventory)
        show("open \"${v.title}\" (${inventory.size} slots)")
        inventory.contents.forEachIndexed { i, it -> if (it != null) show("  $i: $it") }
        return v
    }

    /**
     * The force flag is ignored and a view always opens. On the server, without force, the call
     * may give null when the merchant is already trading with another player.
     */
    fun openMerchant(merchant: Merchant, force: Boolean): InventoryView? {
        val inv = Inventory(merchant as? InventoryHolder, 3, InventoryType.MERCHANT, Component.text("Villager"))
        val v = open(inv)
        show("merchant \"${v.title}\" (${merchant.recipes.size} trades)")
        merchant.recipes.forEachIndexed { i, r -> show("  trade $i: ${r.ingredients.joinToString(" + ")} -> ${r.result} (uses ${r.uses}/${r.maxUses})") }
        return v
    }

    /** Closes the open view, firing InventoryCloseEvent; nothing happens when only the own inventory is open. */
    fun closeInventory() {
        val v = openInventory
        if (v === defaultView || closing === v) return
        closing = v
        try { InventoryCloseEvent(v).callEvent() } finally { closing = null }
        v.topInventory.viewers -= this
        if (openInventory === v) openInventory = defaultView
        show("close \"${v.title}\"")
    }
}

open class Player internal constructor(override val name: String, location: Location) :
    HumanEntity(EntityType.PLAYER, location), CommandSender {
    /** Offline-mode id, the same on every join. */
    override val uniqueId: UUID = UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray())
    override var isOp = false
    /** Stand-in only: the money the economy stand-in reads and writes. */
    @Volatile var balance = 0.0
    /** Stand-in only: what the player looks at (set by the console's `look`). */
    var targetBlock: Block? = null
    var targetEntity: Entity? = null
    val isOnline get() = Bukkit.getPlayerExact(name) === this
    val eyeLocation get() = location.add(0.0, 1.62, 0.0)
    val displayName get() = name

    /**
     * This is not a ray trace. A set target counts when its block centre lies within range plus
     * one of the eyes, ignoring facing and blocks in between. The server instead returns the first
     * block the line of sight hits.
     */
    fun getTargetBlockExact(range: Int): Block? =
        targetBlock?.takeIf { it.location.add(0.5, 0.5, 0.5).distance(eyeLocation) <= range + 1.0 }
    fun getTargetEntity(range: Int): Entity? =
        targetEntity?.takeIf { it.isValid && it.world === world && it.location.distance(eyeLocation) <= range + 1.0 }
    fun performCommand(command: String) = Bukkit.dispatchCommand(this, command)
    /**
     * The location is ignored and only a line is printed. The server plays the note to this player
     * at that location.
     */
    fun playNote(loc: Location, instrument: Instrument, note: Note) = Bukkit.show(name, "note $instrument ${note.id}")
    fun sendPluginMessage(source: Plugin, channel: String, message: ByteArray) = Bukkit.getMessenger().send(this, source, channel, message)
    fun openBook(book: ItemStack) {
        val m = book.itemMeta as? BookMeta ?: throw IllegalArgumentException("Book must be Material.WRITTEN_BOOK")
        showBook(m.title, m.pages())
    }
    /** Stand-in only: the last book's pages and the last chat component shown (the console prints plain text). */
    var lastBook: List<Component> = emptyList()
    var lastMessage: Component? = null
    override fun showBook(title: String?, pages: List<Component>) { lastBook = pages; super.showBook(title, pages) }
    override fun sendMessage(message: Component) { lastMessage = message; super.sendMessage(message) }
    override fun toString() = "Player{name=$name}"
}

interface Projectile { val shooter: Entity? }

class Egg internal constructor(location: Location, override val shooter: Entity?) : Entity(EntityType.EGG, location), Projectile

/** A dropped item lying in the world. */
class Item internal constructor(location: Location, var itemStack: ItemStack) : Entity(EntityType.DROPPED_ITEM, location)

class Villager internal constructor(location: Location) : LivingEntity(EntityType.VILLAGER, location), Merchant {
    var profession = Profession.NONE
    var villagerType = Type.PLAINS
    var villagerLevel = 1
        set(v) { require(v in 1..5) { "Expected level between 1 and 5" }; field = v }
    override var recipes: List<MerchantRecipe> = emptyList()
        set(v) { field = v.toList() }
    enum class Profession { NONE, FARMER }
    enum class Type { PLAINS, SNOW }
}
