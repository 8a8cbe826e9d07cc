/*
 * Sets up the plugin on the package's Plugin base, which loads the declared runtime dependencies
 * and injects six YAML configurations through @Config. It also exposes a lazily built MiniMessage
 * parser, a scoreboard library and a Gson instance that other code reads through this object.
 * onEnable logs startup and registers the outgoing command channel, and onDisable closes the
 * scoreboard library. The top-level helpers turn MiniMessage strings into Components, and
 * Player.exec encodes a CommandExec and sends it on that channel.
 */
package me.dallelin.capybara

import com.google.gson.Gson
import net.megavex.scoreboardlibrary.api.ScoreboardLibrary
import net.megavex.scoreboardlibrary.api.exception.NoPacketAdapterAvailableException
import net.megavex.scoreboardlibrary.api.noop.NoopScoreboardLibrary
import me.dallelin.capybara.taboolib.common.env.RuntimeDependencies
import me.dallelin.capybara.taboolib.common.env.RuntimeDependency
import me.dallelin.capybara.taboolib.common.platform.PlatformFactory
import me.dallelin.capybara.taboolib.common.platform.Plugin
import me.dallelin.capybara.taboolib.common.platform.service.PlatformIO
import me.dallelin.capybara.taboolib.module.configuration.Config
import me.dallelin.capybara.taboolib.module.configuration.Configuration
import me.dallelin.capybara.taboolib.platform.BukkitPlugin
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.minimessage.MiniMessage
import org.bukkit.Bukkit
import org.bukkit.entity.Player

@RuntimeDependencies(
    RuntimeDependency("com.squareup.okhttp3:okhttp:4.9.3"),
    RuntimeDependency("org.jetbrains.kotlinx:kotlinx-serialization-core-jvm:1.4.0",
        relocate = ["!kotlin.","!kotlin1721.","!kotlinx.","!me.dallelin.capybara.lib.kotlinx."],
        transitive = false),
    RuntimeDependency("org.jetbrains.kotlinx:kotlinx-serialization-json-jvm:1.4.0",
        relocate = ["!kotlin.","!kotlin1721.","!kotlinx.","!me.dallelin.capybara.lib.kotlinx."],
        transitive = false),
)
@Suppress("UNUSED")
object CapybaraMachinery : Plugin() {

    @Config("book.yml")
    lateinit var book: Configuration
        private set

    @Config("items.yml")
    lateinit var items: Configuration
        private set

    @Config("binder.yml")
    lateinit var binder: Configuration
        private set

    @Config("payment.yml")
    lateinit var payment: Configuration
        private set

    @Config("shopkeeper.yml")
    lateinit var shopkeeper: Configuration
        private set

    @Config("chat.yml")
    lateinit var chatConfig: Configuration
        private set

    val miniMessage: MiniMessage by lazy { MiniMessage.miniMessage() }
    val plugin: BukkitPlugin by lazy { BukkitPlugin.getInstance() }
    /**
     * When no packet adapter fits the server, the stack trace is printed and a no-op library
     * stands in, so callers still receive a ScoreboardLibrary object.
     */
    val scoreboardLibrary: ScoreboardLibrary by lazy {
        try {
            ScoreboardLibrary.loadScoreboardLibrary(plugin)
        } catch (e: NoPacketAdapterAvailableException) {
            e.printStackTrace()
            NoopScoreboardLibrary()
        }
    }
    val gson = Gson()

    override fun onEnable() {
        PlatformFactory.getService<PlatformIO>().info("Successfully running CapybaraMachinery!")
        // Reading scoreboardLibrary here forces the lazy load, so the adapter check runs during
        // enable.
        PlatformFactory.getService<PlatformIO>().info("ScoreboardLibrary Loaded: ${!scoreboardLibrary.closed()}")
        // Player.exec sends on this channel, which the server refuses until it is registered.
        Bukkit.getMessenger().registerOutgoingPluginChannel(plugin, "slime:commandexe")
    }

    override fun onDisable() {
        // If onEnable ran, the lazy value already exists, so this closes that same instance.
        scoreboardLibrary.close()
    }

}

fun mini(string: String): Component = CapybaraMachinery.miniMessage.deserialize(string)

/**
 * Both mini functions compile to static methods taking one String, so this rename keeps their JVM
 * signatures from clashing.
 */
@JvmName("miniOf")
fun String.mini(): Component = mini(this)

fun Player.exec(command: String) {
    // Sends the player's name and command as UTF-8 JSON on the outgoing channel onEnable registers.
    sendPluginMessage(
        CapybaraMachinery.plugin,
        "slime:commandexe",
        CommandExec(this.name, command).toJson().toByteArray()
    )
}
