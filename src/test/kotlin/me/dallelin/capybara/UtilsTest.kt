/*
 * Checks the plug-in's helpers on the running test server: the packet rewrite that marks login and
 * respawn worlds flat, the Base64 serializers, the root-damager lookup, the map-of-list helpers,
 * chat messages, shop commodities and date formatting. Each test builds its input, calls the
 * helper directly and compares the result with a fixed expectation.
 */
package me.dallelin.capybara

import me.dallelin.capybara.book.IndexBook
import me.dallelin.capybara.serves.payment.pages.ResolvedPage.stampToDate
import me.dallelin.capybara.serves.shopgui.objects.*
import me.dallelin.capybara.taboolib.module.nms.PacketSendEvent
import me.dallelin.capybara.utils.*
import me.dallelin.capybara.utils.FunctionUtils.putElement
import me.dallelin.capybara.utils.FunctionUtils.removeElement
import me.dallelin.capybara.utils.serializer.*
import org.bukkit.*
import org.bukkit.entity.*
import org.bukkit.event.entity.EntityDamageByEntityEvent
import org.bukkit.inventory.ItemStack
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.time.*
import java.time.format.DateTimeFormatter
import java.util.*

class UtilsTest {
    @Test
    fun `login and respawn packets go out flat, other packets untouched`() {
        val out = TestServer.run("join utA", "utA respawn")
        for (n in listOf("Login", "Respawn")) assertTrue(out.any { it.startsWith("[utA] packet PacketPlayOut$n ") && it.endsWith("isFlat=true}") }, "$out")
        // A packet sent by name with isFlat=false shows up unchanged, so only the login and
        // respawn packets are rewritten.
        PacketSendEvent.send(Bukkit.getPlayerExact("utA")!!, "PacketPlayOutPosition", linkedMapOf("commonPlayerSpawnInfo/isFlat" to false))
        assertEquals("[utA] packet PacketPlayOutPosition {commonPlayerSpawnInfo/isFlat=false}", Bukkit.shown.last())
    }

    @Test
    fun `serializers round trip and skip malformed pieces`() {
        // Called with no lines only to make sure the server has started before any items are
        // built.
        TestServer.run()
        val book = IndexBook("&fN", listOf("&7l"), 5, listOf("<b>p")).build()
        assertEquals(book, BukkitSerializer.toItemStack(BukkitSerializer.toBase64(book)))
        val items = listOf(book, ItemStack(Material.STONE, 64))
        for (l in listOf(items, listOf())) assertEquals(l, BukkitSerializer.toItemStacks(BukkitSerializer.toBase64(l)))
        val loc = Location(Bukkit.getWorld("world"), 1.5, -60.0, -2.25, 90f, -10f)
        assertEquals(loc, BukkitSerializer.toLocation(BukkitSerializer.toRawString(loc)))

        val map = hashMapOf("a" to "1", "中" to "x y")
        assertEquals(map, HashMapSerializer.deserializeFromString(HashMapSerializer.serializeToString(map)))
        // Entries split on ';' and keep only pieces with one '='. So bad, c=1=2 and the empty
        // piece are dropped, and d= gives an empty value.
        val raw = Base64.getEncoder().encodeToString("a=1;bad;c=1=2;;d=".toByteArray())
        assertEquals(mapOf("a" to "1", "d" to ""), HashMapSerializer.deserializeFromString(raw))
        for (l in listOf(listOf("a", "", "中"), listOf())) assertEquals(l, ListSerializer.deserializeFromString(ListSerializer.serializeToString(l)))
        assertEquals("中;=", StringSerializer.deserializeFromString(StringSerializer.serializeToString("中;=")))
        // "#" is not valid serialized input, so decoding throws instead of returning a string.
        assertThrows<IllegalArgumentException> { StringSerializer.deserializeFromString("#") }
    }

    @Test
    fun `root damager is the player, a projectile's shooter, the killer or the last damager`() {
        TestServer.run("join utB")
        val p = Bukkit.getPlayerExact("utB")!!
        val w = Bukkit.getWorld("world")!!
        val z = w.spawnEntity(Location(w, 3.0, -60.0, 3.0), EntityType.ZOMBIE) as LivingEntity
        val cow = w.spawnEntity(Location(w, 4.0, -60.0, 3.0), EntityType.COW)
        fun ev(d: Entity, hp: Double = 1.0) = EntityDamageByEntityEvent(d, z, hp)
        assertEquals(p, EntityUtils.getRootDamage(ev(p)).get())
        assertEquals(p, EntityUtils.getRootDamage(ev(Egg(p.location, p))).get())
        // A projectile counts only when its shooter is a player, so the cow's egg gives nothing.
        assertTrue(EntityUtils.getRootDamage(ev(Egg(p.location, cow))).isEmpty)
        assertTrue(EntityUtils.getRootDamage(ev(cow)).isEmpty)
        assertTrue(EntityUtils.getRootDamage(z).isEmpty)
        z.damage(ev(p)); assertEquals(p, EntityUtils.getRootDamage(z).get())
        z.damage(ev(cow)); assertTrue(EntityUtils.getRootDamage(z).isEmpty)
        // The player's 100-point egg hit is the killer case. After the cause is swapped for the
        // cow's hit, the player is still found, so the killer takes precedence over the last
        // damage cause.
        z.damage(ev(Egg(p.location, p), 100.0)); z.lastDamageCause = ev(cow)
        assertEquals(p, EntityUtils.getRootDamage(z).get())
    }

    @Test
    fun `lists in maps, messages, shop commodities and dates`() {
        val m = mutableMapOf<String, MutableList<Int>>()
        // Removing from key c, which has no list, changes nothing and adds no key; a and b keep
        // their lists.
        m.putElement("a", 1); m.putElement("a", 2); m.putElement("b", 3); m.removeElement("a", 1); m.removeElement("c", 1)
        assertEquals(mapOf("a" to listOf(2), "b" to listOf(3)), m)

        val msg = buildMessage("书库", "ok <gray>x", "#6699aa", "#d9e6ea")
        assertEquals("[书库] ok x", Bukkit.plain(msg))
        // Leaving out the body colour gives the same message as passing #d9e6ea.
        assertEquals(msg, buildMessage("书库", "ok <gray>x", "#6699aa"))
        assertEquals(mini("<dark_gray>[<color:#6699aa>书库</color>]</dark_gray> <color:#d9e6ea>ok <gray>x"), msg)
        assertEquals(buildMessage("提示", "hi", "#edf2f8", "#e3ddd3"), buildSimpleMessage("hi"))

        val d = ItemStack(Material.DIAMOND, 5)
        val shop = DropletsShop(DropletsType.BUY, listOf(DropletsCommodity(BukkitSerializer.toBase64(d), 2.5),
            DropletsCommodity(BukkitSerializer.toBase64(ItemStack(Material.STONE)), 1.0)), "s", UUID.randomUUID(), "s")
        // The stored DIAMOND stack of 5 comes back as a single DIAMOND, and each item is paired
        // with its price in order.
        assertEquals(listOf(ItemStack(Material.DIAMOND) to 2.5, ItemStack(Material.STONE) to 1.0), shop.allCommodity())

        val t = 1700000000000L
        // stampToDate reads the number as epoch milliseconds and formats it in the system time
        // zone.
        assertEquals(LocalDateTime.ofInstant(Instant.ofEpochMilli(t), ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")), t.stampToDate())
    }
}
