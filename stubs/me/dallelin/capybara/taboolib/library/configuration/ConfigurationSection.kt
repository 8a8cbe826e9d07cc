// Stand-in for TabooLib (library.configuration): a configuration section, over Bukkit's YAML section.
package me.dallelin.capybara.taboolib.library.configuration

/**
 * Reads and writes go straight to Bukkit's YAML section; TabooLib's ConfigurationSection is an
 * interface instead.
 */
open class ConfigurationSection(private val section: org.bukkit.configuration.ConfigurationSection?) {
    protected open val yaml: org.bukkit.configuration.ConfigurationSection get() = section!!

    fun getKeys(deep: Boolean): Set<String> = yaml.getKeys(deep)
    fun getString(path: String, def: String? = null): String? = yaml.getString(path, def)
    fun getInt(path: String, def: Int = 0): Int = yaml.getInt(path, def)
    fun getStringList(path: String): List<String> = yaml.getStringList(path)
    fun getConfigurationSection(path: String): ConfigurationSection? =
        yaml.getConfigurationSection(path)?.let { ConfigurationSection(it) }
    operator fun set(path: String, value: Any?) { yaml.set(path, value) }
}
