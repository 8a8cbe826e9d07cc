// Stand-in for TabooLib (platform.BukkitPlugin): the bootstrap plugin.yml names. It finds the plug-in's classes, injects
// @Config files, runs @Awake methods by life cycle (honouring @SkipTo), registers @SubscribeEvent methods with Bukkit
// and calls the Plugin object's onLoad/onEnable/onActive/onDisable.
package me.dallelin.capybara.taboolib.platform

import me.dallelin.capybara.taboolib.common.LifeCycle
import me.dallelin.capybara.taboolib.common.platform.Awake
import me.dallelin.capybara.taboolib.common.platform.PlatformFactory
import me.dallelin.capybara.taboolib.common.platform.Plugin
import me.dallelin.capybara.taboolib.common.platform.SkipTo
import me.dallelin.capybara.taboolib.common.platform.event.SubscribeEvent
import me.dallelin.capybara.taboolib.common.platform.service.PlatformIO
import me.dallelin.capybara.taboolib.module.configuration.Config
import me.dallelin.capybara.taboolib.module.configuration.Configuration
import me.dallelin.capybara.taboolib.module.nms.PacketSendEvent
import me.dallelin.capybara.taboolib.module.ui.MenuListener
import me.dallelin.capybara.taboolib.platform.util.captureChat
import org.bukkit.Bukkit
import org.bukkit.event.Event
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.inventory.InventoryClickEvent
import org.bukkit.event.inventory.InventoryCloseEvent
import org.bukkit.event.player.AsyncPlayerChatEvent
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerRespawnEvent
import org.bukkit.plugin.EventExecutor
import org.bukkit.plugin.java.JavaPlugin
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.net.JarURLConnection
import java.nio.file.Files
import java.nio.file.Paths

open class BukkitPlugin : JavaPlugin() {
    private val root = "me.dallelin.capybara"
    private var classes = listOf<Class<*>>()
    private val pluginObject by lazy {
        classes.firstOrNull { Plugin::class.java.isAssignableFrom(it) && it != Plugin::class.java }?.let { instanceOf(it) as? Plugin }
    }
    private val listener = object : Listener {}

    init {
        instance = this
        PlatformFactory.services[PlatformIO::class.java] = object : PlatformIO {
            override val dataFolder: File get() = this@BukkitPlugin.dataFolder
            override fun info(vararg message: Any?) = message.forEach { Bukkit.getConsoleSender().sendMessage("[$name] $it") }
            override fun releaseResourceFile(source: String, target: String): File {
                val file = File(dataFolder, target)
                if (!file.exists()) {
                    file.absoluteFile.parentFile.mkdirs()
                    getResource(source)?.use { input -> file.outputStream().use { input.copyTo(it) } } ?: file.createNewFile()
                }
                return file
            }
        }
    }

    override fun onLoad() {
        classes = findClasses()
        lifeCycle(LifeCycle.CONST)
        lifeCycle(LifeCycle.INIT)
        lifeCycle(LifeCycle.LOAD)
        pluginObject?.onLoad()
    }

    override fun onEnable() {
        listen(AsyncPlayerChatEvent::class.java, EventPriority.LOWEST) { captureChat(it) }
        listen(InventoryClickEvent::class.java, EventPriority.LOWEST) { MenuListener.click(it) }
        listen(InventoryCloseEvent::class.java, EventPriority.LOWEST) { MenuListener.close(it) }
        listen(PlayerJoinEvent::class.java, EventPriority.LOWEST) { spawnPacket(it.player, "PacketPlayOutLogin", true) }
        listen(PlayerRespawnEvent::class.java, EventPriority.LOWEST) { spawnPacket(it.player, "PacketPlayOutRespawn", false) }
        lifeCycle(LifeCycle.ENABLE)
        pluginObject?.onEnable()
        Bukkit.getScheduler().runTask(this, Runnable {
            lifeCycle(LifeCycle.ACTIVE)
            pluginObject?.onActive()
        })
    }

    override fun onDisable() {
        pluginObject?.onDisable()
        lifeCycle(LifeCycle.DISABLE)
    }

    /**
     * TabooLib fires PacketSendEvent for every outgoing packet; this stub fires it only for a
     * login packet built here on join and a respawn packet on respawn, each with just these
     * fields.
     */
    private fun spawnPacket(player: org.bukkit.entity.Player, name: String, login: Boolean) {
        val fields = LinkedHashMap<String, Any?>()
        if (login) fields["playerId"] = player.entityId
        fields["commonPlayerSpawnInfo/dimension"] = player.world.name
        fields["commonPlayerSpawnInfo/isDebug"] = false
        fields["commonPlayerSpawnInfo/isFlat"] = false
        PacketSendEvent.send(player, name, fields)
    }

    /** Every class of the plug-in under [root] (a directory or a jar on the class path), TabooLib itself left out. */
    private fun findClasses(): List<Class<*>> {
        val path = root.replace('.', '/')
        val names = sortedSetOf<String>()
        for (url in javaClass.classLoader.getResources(path)) {
            if (url.protocol == "jar") {
                (url.openConnection() as JarURLConnection).jarFile.entries().asSequence()
                    .map { it.name }.filter { it.startsWith("$path/") && it.endsWith(".class") }.forEach { names += it }
            } else if (url.protocol == "file") {
                val dir = Paths.get(url.toURI())
                Files.walk(dir).use { s ->
                    s.filter { it.toString().endsWith(".class") }
                        .forEach { names += "$path/" + dir.relativize(it).toString().replace(File.separatorChar, '/') }
                }
            }
        }
        return names.map { it.removeSuffix(".class").replace('/', '.') }
            .filter { !it.startsWith("$root.taboolib.") }
            .mapNotNull { try { Class.forName(it, false, javaClass.classLoader) } catch (e: Throwable) { null } }
    }

    private fun instanceOf(c: Class<*>): Any? = try {
        c.getDeclaredField("INSTANCE").takeIf { Modifier.isStatic(it.modifiers) }?.also { it.isAccessible = true }?.get(null)
    } catch (e: NoSuchFieldException) { null }

    private fun lifeCycle(stage: LifeCycle) {
        // a class under @SkipTo(X) is not touched before X; at X it catches up with the stages it missed
        val work = classes.mapNotNull { c ->
            val skip = c.getAnnotation(SkipTo::class.java)?.value
            when {
                skip == null -> c to stage..stage
                stage < skip -> null
                stage == skip -> c to LifeCycle.CONST..stage
                else -> c to stage..stage
            }
        }
        for ((c, stages) in work) if (LifeCycle.INIT in stages) guard { injectConfigs(c) }
        for ((c, stages) in work) guard {
            c.declaredMethods.sortedBy { it.name }.filter { m -> m.getAnnotation(Awake::class.java)?.let { it.value in stages } == true }.forEach { m ->
                m.isAccessible = true
                call { m.invoke(if (Modifier.isStatic(m.modifiers)) null else instanceOf(c)) }
            }
        }
        for ((c, stages) in work) if (LifeCycle.ENABLE in stages) guard {
            c.declaredMethods.filter { it.isAnnotationPresent(SubscribeEvent::class.java) }.forEach { subscribe(c, it) }
        }
    }

    private fun guard(f: () -> Unit) = try { f() } catch (e: Throwable) { e.printStackTrace() }

    private fun call(f: () -> Unit) = try { f() } catch (e: InvocationTargetException) { e.targetException.printStackTrace() }

    private fun injectConfigs(c: Class<*>) {
        for (f in c.declaredFields) {
            val name = f.getAnnotation(Config::class.java)?.value ?: continue
            val file = PlatformFactory.getService<PlatformIO>().releaseResourceFile(name)
            f.isAccessible = true
            f.set(if (Modifier.isStatic(f.modifiers)) null else instanceOf(c), Configuration.loadFromFile(file))
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun subscribe(c: Class<*>, m: Method) {
        val a = m.getAnnotation(SubscribeEvent::class.java)
        val type = m.parameterTypes.firstOrNull()
        if (type == null || !Event::class.java.isAssignableFrom(type)) error("@SubscribeEvent ${c.name}.${m.name}: first parameter is not an event")
        m.isAccessible = true
        val target = if (Modifier.isStatic(m.modifiers)) null else instanceOf(c)
        listen(type as Class<out Event>, EventPriority.valueOf(a.priority.name), a.ignoreCancelled) { e ->
            call { m.invoke(target, e) }
        }
    }

    private fun <T : Event> listen(type: Class<T>, priority: EventPriority, ignoreCancelled: Boolean = false, f: (T) -> Unit) {
        Bukkit.getPluginManager().registerEvent(type, listener, priority, EventExecutor { _, e ->
            if (type.isInstance(e)) try { f(type.cast(e)) } catch (t: Throwable) { t.printStackTrace() }
        }, this, ignoreCancelled)
    }

    companion object {
        private lateinit var instance: BukkitPlugin

        @JvmStatic
        fun getInstance(): BukkitPlugin = instance
    }
}
