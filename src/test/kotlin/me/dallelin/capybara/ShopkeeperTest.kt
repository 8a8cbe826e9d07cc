/*
 * Drives the shopkeeper commands end to end with console lines on the shared TestServer, then
 * checks the echoed output, the YAML files in the plug-in's data folder and the live Villager
 * entities. make() is the common setup: a player creates a shopkeeper and then looks at the
 * spawned villager, so later /editvillager commands act on it. Each test has its own player and
 * ids, since one server and its files serve every test.
 */
package me.dallelin.capybara

import me.dallelin.capybara.serves.shopkeeper.VillagerManager
import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.entity.Villager
import org.bukkit.event.entity.EntityDamageEvent
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.io.File

class ShopkeeperTest {
    private val dir = File("target/test-server/plugins/CapybaraMachinery")
    private fun yml(f: String) = YamlConfiguration.loadConfiguration(File(dir, f))
    /**
     * Gives null when no entity in world "world" has that uuid, for instance after removal; the
     * cast throws if the entity is something other than a Villager.
     */
    private fun villager(u: String) = Bukkit.getWorld("world")!!.entities.firstOrNull { it.uniqueId.toString() == u } as Villager?
    private fun main(f: () -> Unit) { Bukkit.getScheduler().runTask(Bukkit.getPluginManager().getPlugin("CapybaraMachinery")!!, Runnable(f)); Bukkit.awaitIdle() }

    /** Player [p] joins, makes shopkeeper [id] and looks at it; gives its `#n` and uuid. */
    private fun make(p: String, id: String): Pair<String, String> {
        // Aiming at the block 0,-60,3 gives the location the first test expects,
        // world:0.5:-59.0:3.5, which is that block centred and one higher.
        val out = TestServer.run("join $p", "op $p", "$p look 0 -60 3", "$p /makevillager create $id")
        val n = Regex("spawned VILLAGER (#\\d+)").find(out.joinToString())!!.groupValues[1]
        TestServer.run("$p look $n")
        return n to yml("shopkeeper.yml").getString("$id.uuid")!!
    }

    @Test
    fun `makevillager creates, lists and removes a shopkeeper with its look`() {
        val out = TestServer.run("join sa", "op sa", "sa look 0 -60 3", "sa /makevillager create sa1", "sa /makevillager list")
        val y = yml("shopkeeper.yml")
        val u = y.getString("sa1.uuid")!!
        assertEquals(listOf("world:0.5:-59.0:3.5:0.0:0.0", "example_merchant", "孤儿商人", "#ffffff"), listOf("location", "skin", "name", "color").map { y.getString("sa1.$it") })
        assertTrue(villager(u)!!.isInvulnerable)
        // The NPC id is shopkeeper- plus the villager uuid. The cart line's colour is each channel
        // of the name colour times 0.7, rounded down: ff (255) gives b2 (178), just as 00ff00
        // gives 00b200 in the next test.
        assertTrue(out.containsAll(listOf("[npc] spawn shopkeeper-$u TEMPORARY PLAYER at world 0.5,-59.0,3.5 {titleHeight=0.0, texture=example_merchant, cape=false, name=, title=[&{#b2b2b2}&l🛒, &{#ffffff}孤儿商人]} controllers=[LookAtPlayer(8.0, 1.0)]", "[sa] [村民] 找到自定义村民: sa1")), "$out")
        val gone = TestServer.run("sa /makevillager remove sa1")
        assertTrue(gone.containsAll(listOf("[npc] remove shopkeeper-$u", "[sa] [村民] 成功移除了村民 sa1")), "$gone")
        assertNull(villager(u))
        assertFalse(yml("shopkeeper.yml").contains("sa1"))
    }

    @Test
    fun `set, refresh and load rebuild the look from the file, past an entry with no shopkeeper, and an unknown id is answered`() {
        // Player sc sets a skin for sb0 before any shopkeeper sb0 exists, which leaves an entry
        // with no shopkeeper behind it; refresh and load have to pass over that entry.
        TestServer.run("join sc", "op sc", "sc /shopkeeperutils set sb0 skin sk2")
        val (_, u) = make("sb", "sb1")
        val look = "[npc] spawn shopkeeper-$u TEMPORARY PLAYER at world 0.5,-59.0,3.5 {titleHeight=0.0, texture=sk2, cape=false, name=, title=[&{#00b200}&l🛒, &{#00ff00}Ann]}"
        val out = TestServer.run("sb /shopkeeperutils set sb1 skin sk2", "sb /shopkeeperutils set sb1 name #00ff00 Ann", "sb /shopkeeperutils refresh", "sb /makevillager remove nope")
        // startsWith is needed because the spawn line goes on with the NPC's controllers after the
        // title.
        assertTrue("[npc] remove shopkeeper-$u" in out && out.any { it.startsWith(look) }, "$out")
        assertTrue("[sb] [村民] 没有找到ID为 nope 的村民" in out)
        val n = Bukkit.shown.size
        main { VillagerManager.load() }
        assertTrue(Bukkit.shown.drop(n).any { it.startsWith(look) })
    }

    @Test
    fun `migrate copies the trades of the entries with that name from save yml`() {
        val (n, _) = make("sm", "sm1")
        // Three entries are written: 1 and x share the name old, and 2 does not. The expected
        // merchant below holds only entry 1's two trades, so neither 2 nor x adds one.
        File(dir, "save.yml").writeText("""
            1: {name: old, recipes: {0: {item1: {type: DIRT}, resultItem: {type: EMERALD, amount: 2}}, 1: {item1: {type: STONE}, item2: {type: DIRT}, resultItem: {type: DIAMOND}}}}
            2: {name: other, recipes: {0: {item1: {type: PAPER}, resultItem: {type: CLOCK}}}}
            x: {name: old, recipes: {0: {item1: {type: PAPER}, resultItem: {type: CLOCK}}}}
        """.trimIndent())
        val out = TestServer.run("sm /shopkeeperutils migrate old", "sm interact $n")
        assertEquals(listOf("merchant \"Villager\" (2 trades)", "  trade 0: DIRT x1 -> EMERALD x2 (uses 0/2147483647)", "  trade 1: STONE x1 + DIRT x1 -> DIAMOND x1 (uses 0/2147483647)"), out.map { it.removePrefix("[sm] ") })
    }

    @Test
    fun `editvillager adds, lists, backs up and removes trades`() {
        val (_, u) = make("sc", "sc1")
        // With the 9-slot add menu open, raw slots 36 to 38 come after the 9 menu slots and the 27
        // storage slots, so they are the first three hotbar slots. Clicking them fills item1,
        // item2 and the result in that order.
        val out = TestServer.run("sc /editvillager add", "sc give DIRT", "sc give STONE", "sc give EMERALD 3", "sc click 36", "sc click 37", "sc click 38", "sc close", "sc /editvillager list", "sc /editvillager backup")
        assertTrue(out.containsAll(listOf("[sc] [村民] 成功添加了新的交易!", "[sc] 0: [block.minecraft.dirt] [block.minecraft.stone] [item.minecraft.emerald]", "[sc] [村民] 此村民数据备份完成!")), "$out")
        val b = yml(u)
        assertEquals(listOf(Material.EMERALD, Material.DIRT, Material.STONE), listOf("result", "item1", "item2").map { b.getString("0.$it")!!.let { s -> me.dallelin.capybara.utils.serializer.BukkitSerializer.toItemStack(s).type } })
        assertEquals(listOf("[sc] [村民] 成功移除了此交易, 请使用 list 重新查看序号"), TestServer.run("sc /editvillager remove 0"))
        assertTrue(villager(u)!!.recipes.isEmpty())
    }

    @Test
    fun `the add menu takes an empty second slot, keeps its book, saves and reopens, refuses a missing item and ignores plain villagers`() {
        val (_, u) = make("sd", "sd1")
        // Only DIRT and EMERALD are given, so the trade is saved with an empty second item, which
        // the listing shows as air.
        val out = TestServer.run("sd /editvillager add", "sd give DIRT", "sd give EMERALD", "sd click 36", "sd click 2 number 1", "sd click 3", "sd click 8", "sd close", "sd /editvillager list", "spawn VILLAGER 1 -60 2")
        val i = out.indexOf("[sd] [村民] 成功添加了新的交易!")
        assertEquals(listOf("[sd] close \"添加一个新的交易\"", "[sd] open \"添加一个新的交易\" (9 slots)"), out.subList(i + 1, i + 3), "$out")
        assertTrue(out.containsAll(listOf("[sd] [村民] 非空物品为空!", "[sd] 0: [block.minecraft.dirt] [block.minecraft.air] [item.minecraft.emerald]")))
        assertTrue(Bukkit.getPlayerExact("sd")!!.inventory.contents.none { it?.type == Material.BOOK || it?.type == Material.KNOWLEDGE_BOOK })
        assertEquals(1, villager(u)!!.recipes.size)
        val m = Regex("spawned VILLAGER (#\\d+)").find(out.last())!!.groupValues[1]
        assertEquals(emptyList<String>(), TestServer.run("sd look $m", "sd /editvillager list", "sd /editvillager add"))
    }

    @Test
    fun `a shopkeeper takes no damage, its trades never run out and its NPC opens them`() {
        val (n, u) = make("se", "se1")
        TestServer.run("se /editvillager add", "se give DIRT", "se give EMERALD", "se click 36", "se click 2 number 1", "se close")
        val v = villager(u)!!
        v.recipes[0].uses = 1
        val trade = "[se]   trade 0: DIRT x1 -> EMERALD x1 (uses 1/2147483647)"
        assertTrue(trade in TestServer.run("se interact $n", "se close"))
        // The trade still shows 1/2147483647 after maxUses is lowered to 1 and the NPC is opened,
        // so opening puts the limit back to Int.MAX_VALUE.
        v.recipes[0].maxUses = 1
        assertTrue(trade in TestServer.run("se interact npc:shopkeeper-$u", "se close"))
        assertEquals(listOf("[se] hit VILLAGER $n: no damage"), TestServer.run("se hit $n"))
        val ev = EntityDamageEvent(v, 5.0)
        main { Bukkit.getPluginManager().callEvent(ev) }
        assertTrue(ev.isCancelled)
    }
}
