// Stand-in for the Paper server API (org.bukkit): the Server and the static Bukkit facade. It holds the
// one flat world, the players, commands, scheduler and messenger, and prints what anyone is shown.
package org.bukkit

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import org.bukkit.command.CommandMap
import org.bukkit.command.CommandSender
import org.bukkit.command.ConsoleCommandSender
import org.bukkit.entity.Player
import org.bukkit.event.inventory.InventoryType
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryHolder
import org.bukkit.plugin.PluginManager
import org.bukkit.plugin.SimplePluginManager
import org.bukkit.plugin.messaging.Messenger
import org.bukkit.scheduler.BukkitScheduler
import java.io.File
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger

interface Server {
    fun getBukkitVersion(): String
    fun getPluginManager(): PluginManager
}

object Bukkit {
    private val server = object : Server {
        override fun getBukkitVersion() = "1.20.4-R0.1-SNAPSHOT"
        override fun getPluginManager(): PluginManager = SimplePluginManager
    }
    private val scheduler = BukkitScheduler()
    private val messenger = Messenger()
    private val commandMap = CommandMap()
    private val console = ConsoleCommandSender()
    private val world by lazy { World("world") }
    private val ids = AtomicInteger()
    /** Online players by name, in join order. */
    internal val online: MutableMap<String, Player> = Collections.synchronizedMap(LinkedHashMap())
    /** Every player that ever joined: their data stays when they quit, as the server saves it. */
    internal val known = HashMap<String, Player>()
    /** Every line shown to a player or the console, for tests. */
    @JvmStatic val shown: MutableList<String> = Collections.synchronizedList(mutableListOf())
    @JvmStatic val serverDir: File get() = File(System.getProperty("server.dir", "run"))

    @JvmStatic fun getServer(): Server = server
    @JvmStatic fun getPluginManager(): PluginManager = SimplePluginManager
    @JvmStatic fun getScheduler() = scheduler
    @JvmStatic fun getMessenger() = messenger
    @JvmStatic fun getCommandMap() = commandMap
    @JvmStatic fun getConsoleSender() = console
    @JvmStatic fun getOnlinePlayers(): Collection<Player> = synchronized(online) { online.values.toList() }
    @JvmStatic fun getPlayerExact(name: String): Player? = synchronized(online) { online.values.firstOrNull { it.name.equals(name, true) } }
    @JvmStatic fun getWorld(name: String): World? = world.takeIf { it.name == name }
    @JvmStatic fun isPrimaryThread() = scheduler.isMain()

    /** Runs a command line as the server does; an exception from the command comes out as CommandException. */
    @JvmStatic fun dispatchCommand(sender: CommandSender, line: String): Boolean {
        check(isPrimaryThread()) { "Command Dispatched Async: $line" }
        if (commandMap.dispatch(sender, line)) return true
        sender.sendMessage("Unknown command. Type \"/help\" for help.")
        return false
    }

    @JvmStatic fun createInventory(holder: InventoryHolder?, size: Int, title: Component): Inventory {
        require(size in 9..54 && size % 9 == 0) { "Chests must have a size that is a multiple of 9, between 9 and 54 slots (got $size)" }
        return Inventory(holder, size, InventoryType.CHEST, title)
    }
    @JvmStatic fun createInventory(holder: InventoryHolder?, size: Int, title: String): Inventory =
        createInventory(holder, size, LegacyComponentSerializer.legacySection().deserialize(title))

    /** Prints "[who] line" (one line: newlines become "\n") and records it in [shown]. */
    @JvmStatic fun show(who: String, line: String) {
        val s = "[$who] " + line.replace("\n", "\\n")
        shown += s
        println(s)
    }
    @JvmStatic fun show(to: CommandSender, line: String) = show(if (to is ConsoleCommandSender) "console" else to.name, line)
    @JvmStatic fun plain(c: Component?): String = if (c == null) "" else PlainTextComponentSerializer.plainText().serialize(c)

    /** Blocks until no async task runs and no main-thread task is due within the next 40 ticks. */
    @JvmStatic fun awaitIdle() = scheduler.awaitIdle()
    internal fun nextEntityId() = ids.incrementAndGet()
}
