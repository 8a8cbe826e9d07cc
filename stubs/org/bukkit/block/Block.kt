// Stand-in for the Paper server API (org.bukkit.block): a block of the flat world.
package org.bukkit.block

import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.World

class Block internal constructor(val world: World, val x: Int, val y: Int, val z: Int) {
    /** A fresh copy each call, as the real one. */
    val location get() = Location(world, x.toDouble(), y.toDouble(), z.toDouble())
    var type: Material
        get() = world.typeAt(x, y, z)
        set(v) = world.setType(x, y, z, v)
    fun getRelative(dx: Int, dy: Int, dz: Int) = Block(world, x + dx, y + dy, z + dz)
    override fun equals(other: Any?) = other is Block && other.world === world && other.x == x && other.y == y && other.z == z
    override fun hashCode() = (x * 31 + y) * 31 + z
    override fun toString() = "Block{$type at $x $y $z}"
}
