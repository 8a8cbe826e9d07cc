// Stand-in for the Paper server API (org.bukkit.configuration.file): YAML files over SnakeYAML.
package org.bukkit.configuration.file

import org.bukkit.configuration.ConfigurationSection
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml
import java.io.File

class YamlConfiguration : ConfigurationSection() {
    fun saveToString(): String = if (map.isEmpty()) "" else yaml().dump(toPlain())
    fun save(file: File) { file.absoluteFile.parentFile?.mkdirs(); file.writeText(saveToString()) }
    /** Replaces the contents; the text's top level must be a map. */
    fun loadFromString(contents: String) {
        val root = yaml().load<Any?>(contents)
        require(root == null || root is Map<*, *>) { "Top level is not a Map." }
        map.clear()
        (root as? Map<*, *>)?.forEach { (k, v) -> map[k.toString()] = read(v) }
    }
    fun load(file: File) = loadFromString(file.readText())

    companion object {
        private fun yaml() = Yaml(DumperOptions().apply {
            defaultFlowStyle = DumperOptions.FlowStyle.BLOCK; indent = 2; width = 4096; isAllowUnicode = true
        })
        /** A missing or broken file gives an empty configuration, reported on the console. */
        @JvmStatic fun loadConfiguration(file: File) = YamlConfiguration().also {
            try { it.load(file) } catch (e: Exception) { System.err.println("Cannot load $file: $e") }
        }
        @JvmStatic fun loadFromString(contents: String) = YamlConfiguration().also { it.loadFromString(contents) }
    }
}
