// Stand-in for the Paper server API (org.bukkit.command): senders (adventure Audiences that print what
// they are shown), Command, and the CommandMap that finds and runs commands.
package org.bukkit.command

import net.kyori.adventure.audience.Audience
import net.kyori.adventure.inventory.Book
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer
import net.kyori.adventure.title.Title
import org.bukkit.Bukkit
import java.util.concurrent.ConcurrentHashMap

interface CommandSender : Audience {
    val name: String
    var isOp: Boolean
    /** Permissions nobody grants default to operators. */
    fun hasPermission(name: String): Boolean = isOp
    fun sendMessage(message: String) = Bukkit.show(this, Bukkit.plain(LegacyComponentSerializer.legacySection().deserialize(message)))
    override fun sendMessage(message: Component) = Bukkit.show(this, Bukkit.plain(message))
    override fun sendActionBar(message: Component) = Bukkit.show(this, "actionbar " + Bukkit.plain(message))
    override fun showTitle(title: Title) = Bukkit.show(this, "title " + Bukkit.plain(title.title()) + " | " + Bukkit.plain(title.subtitle()))
    override fun openBook(book: Book) = showBook(Bukkit.plain(book.title()), book.pages())
    fun showBook(title: String?, pages: List<Component>) {
        Bukkit.show(this, "book \"${title ?: ""}\" (${pages.size} pages)")
        pages.forEachIndexed { i, p -> Bukkit.show(this, "page ${i + 1}: " + Bukkit.plain(p)) }
    }
}

open class ConsoleCommandSender internal constructor() : CommandSender {
    override val name = "CONSOLE"
    /**
     * The console's operator flag can be changed here; on a real server setting it throws
     * UnsupportedOperationException.
     */
    override var isOp = true
}

abstract class Command(val name: String) {
    var aliases: MutableList<String> = mutableListOf()
    abstract fun execute(sender: CommandSender, label: String, args: Array<String>): Boolean
    override fun toString() = "${javaClass.name}($name)"
}

class CommandException(message: String, cause: Throwable?) : RuntimeException(message, cause)

class CommandMap internal constructor() {
    val knownCommands: MutableMap<String, Command> = ConcurrentHashMap()

    fun register(fallbackPrefix: String, command: Command): Boolean {
        val prefix = fallbackPrefix.lowercase().trim()
        val ok = knownCommands.putIfAbsent(command.name.lowercase(), command) == null
        knownCommands["$prefix:${command.name.lowercase()}"] = command
        for (a in command.aliases) { knownCommands.putIfAbsent(a.lowercase(), command); knownCommands["$prefix:${a.lowercase()}"] = command }
        return ok
    }
    fun getCommand(name: String): Command? = knownCommands[name.lowercase()]

    /** False for an unknown command; an exception from the command is wrapped in CommandException. */
    fun dispatch(sender: CommandSender, line: String): Boolean {
        val parts = line.removePrefix("/").split(" ").dropLastWhile { it.isEmpty() }
        if (parts.isEmpty()) return false
        val cmd = getCommand(parts[0]) ?: return false
        // The label reaches execute as typed, while Bukkit's command map lowercases it first.
        try { cmd.execute(sender, parts[0], parts.drop(1).toTypedArray()) }
        catch (e: CommandException) { throw e }
        catch (e: Throwable) { throw CommandException("Unhandled exception executing '$line' in $cmd", e) }
        return true
    }
}
