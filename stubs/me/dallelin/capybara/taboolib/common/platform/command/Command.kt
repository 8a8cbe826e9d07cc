// Stand-in for TabooLib (common.platform.command): the command DSL, registered on Bukkit's CommandMap.
package me.dallelin.capybara.taboolib.common.platform.command

import me.dallelin.capybara.taboolib.platform.BukkitPlugin
import org.bukkit.Bukkit
import org.bukkit.command.Command
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player

enum class PermissionDefault { TRUE, FALSE, OP, NOT_OP }

class CommandContext<T>(val sender: T, internal val values: MutableMap<String, String>) {
    operator fun get(id: String): String = values[id] ?: error("No argument '$id'")
}

class Executor(val type: Class<*>, val f: (Any, CommandContext<Any>, String) -> Unit)
class Suggestion(val type: Class<*>, val uncheck: Boolean, val f: (Any, CommandContext<Any>) -> List<String>?)

@DslMarker annotation class CommandDsl

@CommandDsl
open class CommandComponent(val names: List<String>, val dynamic: Boolean, val permission: String, val hidden: Boolean) {
    val children = ArrayList<CommandComponent>()
    var executor: Executor? = null
    var suggestion: Suggestion? = null

    fun literal(vararg names: String, permission: String = "", hidden: Boolean = false, literal: CommandComponent.() -> Unit = {}) {
        children += CommandComponent(names.toList(), false, permission, hidden).apply(literal)
    }

    fun dynamic(name: String = "...", permission: String = "", dynamic: CommandComponent.() -> Unit = {}) {
        children += CommandComponent(listOf(name), true, permission, false).apply(dynamic)
    }

    @Suppress("UNCHECKED_CAST")
    inline fun <reified T> execute(noinline f: (sender: T, context: CommandContext<T>, argument: String) -> Unit) {
        executor = Executor(T::class.java) { s, c, a -> f(s as T, c as CommandContext<T>, a) }
    }

    @Suppress("UNCHECKED_CAST")
    inline fun <reified T> suggestion(uncheck: Boolean = false, noinline f: (sender: T, context: CommandContext<T>) -> List<String>?) {
        suggestion = Suggestion(T::class.java, uncheck) { s, c -> f(s as T, c as CommandContext<T>) }
    }

    internal fun permits(s: CommandSender) = permission.isEmpty() || s !is Player || s.isOp || s.hasPermission(permission)
}

fun command(
    name: String,
    aliases: List<String> = emptyList(),
    permission: String = "",
    permissionDefault: PermissionDefault = PermissionDefault.OP,
    commandBuilder: CommandComponent.() -> Unit
) {
    val plugin = BukkitPlugin.getInstance()
    val root = CommandComponent(listOf(name), false, "", false).apply(commandBuilder)
    val node = permission.ifEmpty { "${plugin.name.lowercase()}.command.use" }
    Bukkit.getCommandMap().register(plugin.name.lowercase(), BukkitCommand(name, aliases, root, node, permissionDefault))
}

private const val NO_PERMISSION = "§cI'm sorry, but you do not have permission to perform this command. Please contact the server administrators if you believe that this is in error."

/**
 * This stub has no tabComplete override, so Bukkit's default Command.tabComplete offers online
 * player names instead of the suggestion lists that TabooLib completes from.
 */
class BukkitCommand(name: String, aliases: List<String>, private val root: CommandComponent, private val node: String, private val def: PermissionDefault) : Command(name) {
    init { this.aliases.addAll(aliases) }

    override fun execute(sender: CommandSender, label: String, args: Array<String>): Boolean {
        val op = sender !is Player || sender.isOp
        val byDefault = when (def) {
            PermissionDefault.TRUE -> true
            PermissionDefault.FALSE -> false
            PermissionDefault.OP -> op
            PermissionDefault.NOT_OP -> !op
        }
        if (!(op || byDefault || sender.hasPermission(node))) { sender.sendMessage(NO_PERMISSION); return true }
        val a = args.filter { it.isNotEmpty() }
        walk(root, sender, label, a, 0, CommandContext(sender, HashMap()), "")
        return true
    }

    private fun walk(n: CommandComponent, s: CommandSender, label: String, args: List<String>, i: Int, ctx: CommandContext<Any>, last: String) {
        if (i >= args.size) {
            val ex = n.executor ?: return usage(n, s, label, args, i)
            if (!ex.type.isInstance(s)) {
                s.sendMessage("§cThis command can only be used by ${if (ex.type == Player::class.java) "players" else ex.type.simpleName}.")
                return
            }
            ex.f(s, ctx, last)
            return
        }
        val arg = args[i]
        val lit = n.children.firstOrNull { c -> !c.dynamic && c.names.any { it.equals(arg, true) } }
        if (lit != null) {
            if (!lit.permits(s)) return s.sendMessage(NO_PERMISSION)
            return walk(lit, s, label, args, i + 1, ctx, arg)
        }
        val dyn = n.children.firstOrNull { it.dynamic } ?: return usage(n, s, label, args, i)
        if (!dyn.permits(s)) return s.sendMessage(NO_PERMISSION)
        val rest = dyn.children.isEmpty()
        val value = if (rest) args.drop(i).joinToString(" ") else arg
        val sg = dyn.suggestion
        if (sg != null && !sg.uncheck && sg.type.isInstance(s)) {
            val allowed = sg.f(s, ctx)
            if (allowed != null && value !in allowed) {
                s.sendMessage("§cInvalid argument: $value §7(expected: ${allowed.joinToString(", ")})")
                return
            }
        }
        ctx.values[dyn.names[0]] = value
        walk(dyn, s, label, args, if (rest) args.size else i + 1, ctx, value)
    }

    private fun usage(n: CommandComponent, s: CommandSender, label: String, args: List<String>, i: Int) {
        val done = args.take(i).joinToString(" ")
        s.sendMessage("§cUnknown or incomplete command: /$label ${args.joinToString(" ")}".trimEnd() + "§c<--[HERE]")
        val options = n.children.filter { !it.hidden && it.permits(s) }
            .map { if (it.dynamic) "<${it.names[0]}>" else it.names.joinToString("|") }
        if (options.isNotEmpty()) s.sendMessage("§7Usage: /$label $done ${options.joinToString(" | ")}".replace("  ", " "))
    }
}
