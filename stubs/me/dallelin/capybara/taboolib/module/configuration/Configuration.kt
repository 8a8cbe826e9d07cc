// Stand-in for TabooLib (module.configuration): @Config files and Configuration, over Bukkit's YamlConfiguration.
package me.dallelin.capybara.taboolib.module.configuration

import me.dallelin.capybara.taboolib.library.configuration.ConfigurationSection
import org.bukkit.configuration.file.YamlConfiguration
import java.io.File

/** Injects the file (released from the resources when missing) into the annotated static field. */
@Target(AnnotationTarget.FIELD) @Retention(AnnotationRetention.RUNTIME)
annotation class Config(val value: String = "config.yml")

class Configuration private constructor(var file: File?, private var data: YamlConfiguration) : ConfigurationSection(null) {
    override val yaml get() = data

    fun saveToFile(file: File? = null) {
        val f = file ?: this.file ?: error("Configuration has no file")
        f.absoluteFile.parentFile?.mkdirs()
        data.save(f)
    }

    fun reload() { file?.let { data = YamlConfiguration.loadConfiguration(it) } }

    companion object {
        fun loadFromFile(file: File): Configuration = Configuration(file, YamlConfiguration.loadConfiguration(file))
    }
}
