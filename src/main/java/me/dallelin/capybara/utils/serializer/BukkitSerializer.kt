package me.dallelin.capybara.utils.serializer

import me.dallelin.capybara.taboolib.platform.util.deserializeToItemStack
import me.dallelin.capybara.taboolib.platform.util.serializeToByteArray
import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.inventory.ItemStack
import java.util.Base64

object BukkitSerializer {

    fun ItemStack.toBase64(): String
        = Base64.getEncoder().encodeToString(this.serializeToByteArray())

    fun String.toItemStack(): ItemStack
        = Base64.getDecoder().decode(this).deserializeToItemStack()

    /**
     * The Base64 alphabet has no ';', so splitting on it recovers each item intact.
     */
    fun List<ItemStack>.toBase64(): String
        = this.joinToString(";") { it.toBase64() }

    fun String.toItemStacks(): List<ItemStack>
        = this.split(';').map { it.toItemStack() }

    /**
     * Throws if the location has no world.
     */
    fun Location.toRawString(): String
        = "${this.world!!.name}:${this.x}:${this.y}:${this.z}:${this.yaw}:${this.pitch}"

    fun String.toLocation(): Location {
        // Fields are world, x, y, z, yaw, pitch, so the world name must not contain ':'.
        val locData = this.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        return Location(Bukkit.getWorld(locData[0]), locData[1].toDouble(), locData[2].toDouble(), locData[3].toDouble(), locData[4].toFloat(), locData[5].toFloat())
    }
}
