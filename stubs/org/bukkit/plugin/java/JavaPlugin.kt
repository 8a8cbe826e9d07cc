// Stand-in for the Paper server API (org.bukkit.plugin.java): JavaPlugin, and the loader that reads
// plugin.yml from the class path, builds the main class and runs its load/enable/disable.
package org.bukkit.plugin.java

import org.bukkit.Bukkit
import org.bukkit.Server
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.plugin.Plugin
import org.bukkit.plugin.SimplePluginManager
import java.io.File
import java.io.InputStream

abstract class JavaPlugin : Plugin {
    final override var name: String = ""
        internal set
    final override var dataFolder: File = File(".")
        internal set
    final override var isEnabled = false
        internal set
    final override val server: Server get() = Bukkit.getServer()

    open fun onLoad() {}
    open fun onEnable() {}
    open fun onDisable() {}
    fun getResource(path: String): InputStream? = javaClass.classLoader.getResourceAsStream(path)
    override fun toString() = name

    internal companion object {
        /** Loads the plug-in that plugin.yml on the class path names, then enables it. */
        fun loadAndEnable(): JavaPlugin {
            val loader = Thread.currentThread().contextClassLoader ?: JavaPlugin::class.java.classLoader
            val text = loader.getResource("plugin.yml")?.readText() ?: error("plugin.yml not found on the class path")
            val yml = YamlConfiguration().apply { loadFromString(text) }
            val cls = Class.forName(yml.getString("main")!!, true, loader)
            val p = cls.getDeclaredConstructor().apply { isAccessible = true }.newInstance() as JavaPlugin
            p.name = yml.getString("name")!!
            // The data folder is created here, while Bukkit only gives its path and leaves
            // creating it to the plug-in.
            p.dataFolder = File(Bukkit.serverDir, "plugins/${p.name}").absoluteFile.also { it.mkdirs() }
            SimplePluginManager.loaded += p
            System.err.println("[Server] Loading ${p.name} v${yml.getString("version")}")
            p.onLoad()
            System.err.println("[Server] Enabling ${p.name}")
            p.isEnabled = true
            // An exception from onEnable reaches the caller here, with isEnabled still true, while
            // Bukkit catches and logs it.
            p.onEnable()
            return p
        }

        fun disable(p: JavaPlugin) {
            if (!p.isEnabled) return
            System.err.println("[Server] Disabling ${p.name}")
            p.isEnabled = false
            try { p.onDisable() } finally {
                Bukkit.getScheduler().cancelTasks(p)
                SimplePluginManager.unregister(p)
            }
        }
    }
}
