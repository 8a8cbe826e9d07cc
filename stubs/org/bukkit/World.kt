// Stand-in for the Paper server API (org.bukkit): the flat world with its blocks and entities, Location,
// Block, NamespacedKey, Material, Note and Instrument.
package org.bukkit

import org.bukkit.block.Block
import org.bukkit.entity.Entity
import org.bukkit.entity.EntityType
import org.bukkit.entity.Item
import org.bukkit.inventory.ItemStack
import org.bukkit.plugin.Plugin
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.floor
import kotlin.math.sqrt

class World internal constructor(val name: String) {
    /** A superflat world: ground up to y = -61, air above, except what was placed. */
    private val blocks = ConcurrentHashMap<Triple<Int, Int, Int>, Material>()
    val entities: MutableList<Entity> = CopyOnWriteArrayList()
    val spawnLocation get() = Location(this, 0.5, -60.0, 0.5)

    fun getBlockAt(x: Int, y: Int, z: Int) = Block(this, x, y, z)
    /**
     * Every block at or below y = -61 reads as DIRT here, with no bedrock, grass top layer or
     * lower limit, unlike a real superflat world.
     */
    internal fun typeAt(x: Int, y: Int, z: Int) = blocks[Triple(x, y, z)] ?: if (y <= -61) Material.DIRT else Material.AIR
    internal fun setType(x: Int, y: Int, z: Int, m: Material) { blocks[Triple(x, y, z)] = m }

    fun getEntity(id: UUID): Entity? = entities.firstOrNull { it.uniqueId == id }
    fun <T : Entity> spawn(loc: Location, cls: Class<T>, function: (T) -> Unit = {}): T {
        val type = EntityType.values().first { it.entityClass == cls }
        @Suppress("UNCHECKED_CAST") val e = type.create(loc) as T
        function(e)
        return add(e)
    }
    fun spawnEntity(loc: Location, type: EntityType): Entity = add(type.create(loc))
    fun dropItem(loc: Location, item: ItemStack): Item = add(Item(loc, item.clone()))
    /**
     * No spawn event is fired here, so listeners can neither see nor cancel the spawn, whereas a
     * real server fires EntitySpawnEvent or one of its subclasses for spawned entities.
     */
    internal fun <T : Entity> add(e: T): T {
        e.location.world // must be set
        entities += e
        if (e !is org.bukkit.entity.Player) Bukkit.show("world", "spawned ${e.type} #${e.entityId} at ${e.location.blockX} ${e.location.blockY} ${e.location.blockZ}" + if (e is Item) " ${e.itemStack}" else "")
        return e
    }
}

class Location @JvmOverloads constructor(
    private var w: World?, var x: Double, var y: Double, var z: Double, var yaw: Float = 0f, var pitch: Float = 0f,
) : Cloneable {
    /**
     * Reading the world of a Location that has none throws IllegalArgumentException here, where
     * Bukkit's getWorld returns null.
     */
    var world: World
        get() = w ?: throw IllegalArgumentException("Location has no world")
        set(v) { w = v }
    val blockX get() = floor(x).toInt()
    val blockY get() = floor(y).toInt()
    val blockZ get() = floor(z).toInt()
    fun add(x: Double, y: Double, z: Double): Location { this.x += x; this.y += y; this.z += z; return this }
    fun distance(o: Location) = sqrt((x - o.x) * (x - o.x) + (y - o.y) * (y - o.y) + (z - o.z) * (z - o.z))
    public override fun clone(): Location = Location(w, x, y, z, yaw, pitch)
    override fun equals(other: Any?) = other is Location && other.w === w && other.x == x && other.y == y && other.z == z && other.yaw == yaw && other.pitch == pitch
    override fun hashCode() = listOf(w?.name, x, y, z, yaw, pitch).hashCode()
    override fun toString() = "Location{world=${w?.name},x=$x,y=$y,z=$z,pitch=$pitch,yaw=$yaw}"
}

class NamespacedKey(namespace: String, key: String) {
    val namespace = namespace
    val key = key
    init {
        require(namespace.matches(Regex("[a-z0-9._-]+"))) { "Invalid namespace. Must be [a-z0-9._-]: $namespace" }
        require(key.matches(Regex("[a-z0-9/._-]+"))) { "Invalid key. Must be [a-z0-9/._-]: $key" }
    }
    constructor(plugin: Plugin, key: String) : this(plugin.name.lowercase(), key.lowercase())
    override fun toString() = "$namespace:$key"
    override fun equals(other: Any?) = other is NamespacedKey && other.toString() == toString()
    override fun hashCode() = toString().hashCode()
}

private val SINGLE = setOf("SHULKER_BOX", "RED_SHULKER_BOX", "FISHING_ROD", "WOODEN_HOE", "WOODEN_SWORD", "KNOWLEDGE_BOOK")
private val SIXTEEN = setOf("EGG", "WRITTEN_BOOK", "OAK_SIGN")

enum class Material(val isBlock: Boolean = false) {
    AIR(true), STONE(true), DIRT(true), CRAFTING_TABLE(true), CHEST(true), SHULKER_BOX(true), RED_SHULKER_BOX(true),
    BLACK_STAINED_GLASS(true), BLACK_STAINED_GLASS_PANE(true), RED_STAINED_GLASS_PANE(true), GREEN_STAINED_GLASS_PANE(true),
    OAK_SIGN(true), SPRUCE_SAPLING(true), BARRIER(true), PLAYER_HEAD(true),
    DIAMOND, EMERALD, PAPER, EGG, BOOK, WRITTEN_BOOK, KNOWLEDGE_BOOK, CLOCK, COMPASS, FEATHER, NAME_TAG, FISHING_ROD,
    LEAD, WOODEN_HOE, WOODEN_SWORD, STICK,
    VILLAGER_SPAWN_EGG, WANDERING_TRADER_SPAWN_EGG, ZOMBIE_SPAWN_EGG, COW_SPAWN_EGG, IRON_GOLEM_SPAWN_EGG;

    val isAir get() = this == AIR
    val maxStackSize get() = if (name in SINGLE) 1 else if (name in SIXTEEN) 16 else 64
    fun translationKey() = (if (isBlock) "block" else "item") + ".minecraft." + name.lowercase()
}

enum class Instrument { BASS_DRUM, BELL }

/** A note block pitch: id 0 is F#0, 24 is F#2. */
class Note(val id: Int) {
    init { require(id in 0..24) { "The note id has to be between 0 and 24." } }
    val octave get() = id / 12
    enum class Tone(val id: Int) { G(1), A(3), B(5), C(6), D(8), E(10), F(11) }
    override fun toString() = "Note{$id}"
    companion object {
        @JvmStatic fun natural(octave: Int, tone: Tone) = Note(octave * 12 + tone.id)
    }
}
