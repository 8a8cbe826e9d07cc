/*
 * Builds two lookup tables when the platform enables: books parsed from each YAML file in the data
 * folder's book directory, and stacks read from the top-level keys of CapybaraMachinery.book. Each
 * call clears and refills both maps.
 */
package me.dallelin.capybara.book

import java.io.File
import me.dallelin.capybara.CapybaraMachinery
import me.dallelin.capybara.taboolib.common.LifeCycle
import me.dallelin.capybara.taboolib.common.platform.Awake
import me.dallelin.capybara.taboolib.common.platform.PlatformFactory
import me.dallelin.capybara.taboolib.common.platform.service.PlatformIO
import me.dallelin.capybara.taboolib.module.configuration.Configuration

object BookIndex {

    /**
     * Keyed by file name without extension, so example.yml is stored under example.
     */
    val bookIndex = hashMapOf<String, IndexBook>()
    val stackIndex = hashMapOf<String, List<String>>()

    @Awake(LifeCycle.ENABLE)
    fun loadBooks() {
        // Clearing first lets a repeated call drop entries whose files were removed.
        bookIndex.clear()
        stackIndex.clear()

        val bookDir = File(PlatformFactory.getService<PlatformIO>().dataFolder, "book")
        // The example book is copied out of the plugin resources only when the directory is
        // missing.
        if (!bookDir.exists()) {
            bookDir.mkdirs()
            val source = "book/example.yml"
            PlatformFactory.getService<PlatformIO>().releaseResourceFile(source, source)
        }

        PlatformFactory.getService<PlatformIO>().info("[Book] Index all books...")
        for (file in bookDir.listFiles() ?: emptyArray()) {
            PlatformFactory.getService<PlatformIO>().info("[Book] Loading ${file.name}...")
            val config = Configuration.loadFromFile(file)

            val name = config.getString("meta.name", "&7未命名的图书")!!
            val lore = config.getStringList("meta.lore")
            val custom = config.getInt("meta.custom_id", -1)
            val pages = ArrayList<String>()

            // Without a pages section the double-bang throws and ends the load. Page order follows
            // the section's key order.
            config.getConfigurationSection("pages")!!.let {
                for (key in it.getKeys(false)) {
                    pages.add(config.getString("pages.$key")!!)
                }
            }
            bookIndex[file.nameWithoutExtension] = IndexBook(name, lore, custom, pages)
        }
        // Reloaded before its keys are read, so stack lists match the file as it is now.
        CapybaraMachinery.book.reload()
        for (stackId in CapybaraMachinery.book.getKeys(false)) {
            stackIndex[stackId] = CapybaraMachinery.book.getStringList(stackId)
        }

        PlatformFactory.getService<PlatformIO>().info("[Book] Loaded ${bookIndex.size} books and ${stackIndex.size} stacks")
    }


}
