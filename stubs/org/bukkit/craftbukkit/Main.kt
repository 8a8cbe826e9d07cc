// Stand-in for the Paper server's console main: starts the server, loads and enables the plug-in named
// by plugin.yml, then runs console lines (players joining, clicking, chatting...) until `stop`.
package org.bukkit.craftbukkit

import afdian.AfdianApiServer
import ink.ptms.adyeshach.core.Adyeshach
import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.command.CommandException
import org.bukkit.command.CommandSender
import org.bukkit.entity.Egg
import org.bukkit.entity.Entity
import org.bukkit.entity.EntityType
import org.bukkit.entity.Item
import org.bukkit.entity.LivingEntity
import org.bukkit.entity.Player
import org.bukkit.entity.Villager
import org.bukkit.event.block.Action
import org.bukkit.event.block.BlockPlaceEvent
import org.bukkit.event.entity.EntityDamageByEntityEvent
import org.bukkit.event.inventory.ClickType
import org.bukkit.event.inventory.InventoryClickEvent
import org.bukkit.event.player.*
import org.bukkit.inventory.EquipmentSlot
import org.bukkit.inventory.ItemStack
import org.bukkit.plugin.java.JavaPlugin
import kotlin.system.exitProcess

object Main {
    /** `NAME interact npc:<id>`: the NPC stand-in handles the click. */
    @JvmStatic @Volatile var npcInteract: ((Player, String) -> Unit)? = Adyeshach::interactNpc
    private var plugin: JavaPlugin? = null
    @Volatile private var started = false
    private val world get() = Bukkit.getWorld("world")!!

    /** Starts the server once; returns when the plug-in is enabled and the server is idle. */
    @JvmStatic @Synchronized fun start() {
        if (started) return
        started = true
        // The donation API stand-in, started with the server unless `afdian.url` points elsewhere.
        if (System.getProperty("afdian.url") == null)
            System.setProperty("afdian.url", AfdianApiServer("YOUR_AFDIAN_USER_ID", "YOUR_AFDIAN_TOKEN").url)
        Bukkit.getScheduler().onMain { plugin = JavaPlugin.loadAndEnable() }
        Bukkit.awaitIdle()
    }

    /** Runs one console line on the main thread, then waits until the server is idle. */
    @JvmStatic fun run(line: String) {
        start()
        Bukkit.getScheduler().onMain { handle(line.trim()) }
        Bukkit.awaitIdle()
    }

    @JvmStatic fun main(args: Array<String>) {
        start()
        val input = System.`in`.bufferedReader()
        while (true) {
            val line = input.readLine()?.trim() ?: "stop"
            if (line.isNotEmpty()) run(line)
            if (line == "stop") break
        }
        exitProcess(0)
    }

    private fun handle(line: String) {
        val t = line.split(Regex("\\s+"))
        try {
            when {
                // Only lines starting with "/" run as console commands, and other lines are the
                // verbs below, whereas a real server console runs a bare line as a command.
                line.startsWith("/") -> command(Bukkit.getConsoleSender(), line.substring(1))
                t[0] == "join" -> join(t[1])
                t[0] == "quit" -> quit(player(t[1]))
                // Only a player who has joined can be made operator here; the real op command also
                // takes a name that never joined.
                t[0] == "op" -> { (Bukkit.known[t[1]] ?: error("${t[1]} never joined")).isOp = true; Bukkit.show("console", "Made ${t[1]} a server operator") }
                t[0] == "spawn" -> world.spawnEntity(Location(world, t[2].toDouble(), t[3].toDouble(), t[4].toDouble()), EntityType.valueOf(t[1].uppercase()))
                t[0] == "stop" -> { plugin?.let { JavaPlugin.disable(it) }; Bukkit.show("console", "Stopping the server") }
                else -> act(player(t[0]), t[1], t.drop(2), line.substringAfter(' ').substringAfter(' ', ""))
            }
        } catch (e: Exception) {
            Bukkit.show("console", "error in '$line': $e")
        }
    }

    private fun player(name: String) = Bukkit.getPlayerExact(name) ?: error("$name is not online")
    private fun entity(ref: String): Entity = ref.removePrefix("#").toIntOrNull()?.let { id -> world.entities.firstOrNull { it.entityId == id } }
        ?: Bukkit.getPlayerExact(ref) ?: error("no entity $ref")

    /** As the server runs a typed command: an exception is reported to the sender, the trace to the console. */
    private fun command(sender: CommandSender, line: String) {
        try { Bukkit.dispatchCommand(sender, line) } catch (e: CommandException) {
            sender.sendMessage("§cAn internal error occurred while attempting to perform this command")
            e.printStackTrace()
        }
    }

    /**
     * Only PlayerJoinEvent is fired, so nothing can refuse the player; a real server fires the
     * login events first.
     */
    private fun join(name: String) {
        check(Bukkit.getPlayerExact(name) == null) { "$name is already online" }
        val p = Bukkit.known.getOrPut(name) { Player(name, world.spawnLocation) }
        p.isDead = false
        Bukkit.online[name] = p
        world.entities += p
        Bukkit.show("console", "$name joined the game (#${p.entityId})")
        PlayerJoinEvent(p).callEvent()
    }

    private fun quit(p: Player) {
        p.closeInventory()
        PlayerQuitEvent(p).callEvent()
        Bukkit.online.remove(p.name)
        world.entities.remove(p)
        p.vehicle = null
        Bukkit.show("console", "${p.name} left the game")
    }

    private fun act(p: Player, verb: String, a: List<String>, rest: String) {
        val inv = p.inventory
        when {
            verb.startsWith("/") -> command(p, line(verb, rest).substring(1))
            verb == "chat" -> Bukkit.getScheduler().schedule(null, {
                val ev = AsyncPlayerChatEvent(true, p, rest, Bukkit.getOnlinePlayers().toMutableSet())
                if (ev.callEvent()) String.format(ev.format, p.name, ev.message).let { m -> ev.recipients.forEach { it.sendMessage(m) } }
            }, 0, false)
            verb == "give" -> {
                val item = ItemStack(Material.valueOf(a[0].uppercase()), a.getOrNull(1)?.toInt() ?: 1)
                if (inv.getItem(inv.heldItemSlot) == null && item.amount <= item.maxStackSize) {
                    inv.itemInMainHand = item
                    Bukkit.show(p.name, "got $item")
                } else inv.addItem(item)
            }
            verb == "hold" -> inv.heldItemSlot = a[0].toInt()
            // The event fires even with an empty hand, passing a null item; on a real server a
            // right-click on air with an empty hand fires no event.
            verb == "use" -> PlayerInteractEvent(p, Action.RIGHT_CLICK_AIR, inv.itemInMainHand.takeUnless { it.type.isAir }, EquipmentSlot.HAND).callEvent()
            verb == "click" -> click(p, a[0].toInt(), a.getOrNull(1), a.getOrNull(2)?.toInt() ?: -1)
            verb == "close" -> p.closeInventory()
            verb == "drop" -> {
                val held = inv.itemInMainHand
                check(!held.type.isAir) { "${p.name} holds nothing" }
                val slot = inv.heldItemSlot
                inv.setItem(slot, null)
                val item = Item(p.eyeLocation, held)
                if (PlayerDropItemEvent(p, item).callEvent()) world.add(item)
                else { inv.setItem(slot, held); Bukkit.show(p.name, "drop cancelled") }
            }
            verb == "place" -> {
                val against = p.getTargetBlockExact(5) ?: error("${p.name} looks at no block")
                val placed = against.getRelative(0, 1, 0)
                val mat = Material.valueOf(a[0].uppercase())
                val hand = inv.itemInMainHand
                // The placed type comes from the line and need not be the held item, which shrinks
                // by one only when it is that material; a real server always places from the hand.
                placed.type = mat
                if (BlockPlaceEvent(placed, hand, p, EquipmentSlot.HAND).callEvent()) {
                    if (hand.type == mat) hand.amount--
                    Bukkit.show(p.name, "placed $mat at ${placed.x} ${placed.y} ${placed.z}")
                } else { placed.type = Material.AIR; Bukkit.show(p.name, "place cancelled") }
            }
            verb == "look" && a.size >= 3 -> {
                val b = world.getBlockAt(a[0].toInt(), a[1].toInt(), a[2].toInt())
                if (b.type.isAir) b.type = Material.STONE
                p.targetBlock = b
            }
            verb == "look" -> p.targetEntity = entity(a[0])
            verb == "interact" && a[0].startsWith("npc:") -> (npcInteract ?: error("no NPC hook"))(p, a[0].removePrefix("npc:"))
            verb == "interact" -> {
                val e = entity(a[0])
                if (PlayerInteractAtEntityEvent(p, e, EquipmentSlot.HAND).callEvent() && e is Villager && e.recipes.isNotEmpty()) p.openMerchant(e, false)
            }
            verb == "hit" -> {
                val e = entity(a[0]) as? LivingEntity ?: error("${a[0]} is not alive")
                val hurt = e.damage(EntityDamageByEntityEvent(p, e, 1.0))
                Bukkit.show(p.name, if (hurt) "hit $e (health ${e.health}/${e.maxHealth})" else "hit $e: no damage")
            }
            verb == "egg" -> {
                val e = entity(a[0]) as? LivingEntity ?: error("${a[0]} is not alive")
                Bukkit.show(p.name, "throws an egg at $e")
                e.damage(EntityDamageByEntityEvent(Egg(p.eyeLocation, p), e, 0.0))
            }
            verb == "ride" -> { val e = entity(a[0]); p.vehicle = e; Bukkit.show(p.name, "rides $e") }
            verb == "tp" -> {
                val ev = PlayerTeleportEvent(p, Location(world, a[0].toDouble(), a[1].toDouble(), a[2].toDouble()))
                if (ev.callEvent()) { p.vehicle = null; p.location = ev.to; Bukkit.show(p.name, "teleported to ${ev.to.x} ${ev.to.y} ${ev.to.z}") }
            }
            verb == "respawn" -> {
                val ev = PlayerRespawnEvent(p, world.spawnLocation)
                ev.callEvent()
                p.location = ev.respawnLocation; p.health = p.maxHealth
                Bukkit.show(p.name, "respawned")
            }
            verb == "money" -> p.balance = a[0].toDouble()
            else -> error("unknown action $verb")
        }
    }

    private fun line(verb: String, rest: String) = if (rest.isEmpty()) verb else "$verb $rest"

    /** A click on the open view; when not cancelled the item moves as the click type says. */
    private fun click(p: Player, raw: Int, mode: String?, n: Int) {
        val v = p.openInventory
        val type = when (mode) { "number" -> ClickType.NUMBER_KEY; "offhand" -> ClickType.SWAP_OFFHAND; null -> ClickType.LEFT; else -> error("bad click $mode") }
        if (!InventoryClickEvent(v, raw, type, if (type == ClickType.NUMBER_KEY) n else -1).callEvent()) return
        val inv = v.getInventory(raw) ?: return
        val slot = v.convertSlot(raw)
        val cur = inv.getItem(slot)
        // A plain left click moves the item straight across to the other inventory, much like a
        // shift-click, and an empty slot takes the cursor item; a real left click picks the item
        // up onto the cursor.
        when (type) {
            ClickType.NUMBER_KEY -> { inv.setItem(slot, p.inventory.getItem(n)); p.inventory.setItem(n, cur) }
            ClickType.SWAP_OFFHAND -> { inv.setItem(slot, p.inventory.getItem(40)); p.inventory.setItem(40, cur) }
            else -> if (cur != null) {
                if (inv === v.topInventory) inv.setItem(slot, p.inventory.store(cur)[0])
                else v.topInventory.firstEmpty().takeIf { it >= 0 }?.let { v.topInventory.setItem(it, cur); inv.setItem(slot, null) }
            } else v.cursor?.let { inv.setItem(slot, it); v.cursor = null }
        }
    }
}
