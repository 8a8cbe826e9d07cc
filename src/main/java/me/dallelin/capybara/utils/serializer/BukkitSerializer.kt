/*
 * Turns item stacks into Base64 text, several at a time joined with ';'. It also writes a location
 * as a colon-separated string of world name, x, y, z, yaw and pitch. toItemStacks and toLocation
 * read those forms back.
 */
package me.dallelin.capybara.utils.serializer

import me.dallelin.capybara.taboolib.platform.util.deserializeToItemStack
import me.dallelin.capybara.taboolib.platform.util.serializeToByteArray
import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.inventory.ItemStack
import java.util.Base64

object BukkitSerializer {

    fun toBase64(item: ItemStack): String
        = Base64.getEncoder().encodeToString(item.serializeToByteArray())

    fun toItemStack(data: String): ItemStack
        = Base64.getDecoder().decode(data).deserializeToItemStack()

    fun toBase64(items: List<ItemStack>): String
        = items.joinToString(";") { toBase64(it) }

    /**
     * An empty list joins to an empty string, so empty input gives an empty list instead of one
     * failed decode.
     */
    fun toItemStacks(data: String): List<ItemStack>
        = if (data.isEmpty()) emptyList() else data.split(';').map { toItemStack(it) }

    /**
     * The !! throws if the location has no world.
     */
    fun toRawString(loc: Location): String
        = "${loc.world!!.name}:${loc.x}:${loc.y}:${loc.z}:${loc.yaw}:${loc.pitch}"

    fun toLocation(data: String): Location {
        val locData = data.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        // The fields are read in the order toRawString writes them, and the world is looked up by
        // its name.
        return Location(Bukkit.getWorld(locData[0]), locData[1].toDouble(), locData[2].toDouble(), locData[3].toDouble(), locData[4].toFloat(), locData[5].toFloat())
    }
}
