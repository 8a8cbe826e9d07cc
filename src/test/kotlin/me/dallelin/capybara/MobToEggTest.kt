/*
 * Checks catching a mob with a thrown egg. On success the mob is removed, its spawn egg is
 * dropped, and ten times its max health is taken from the player's balance. Mobs above 120 max
 * health, or without a spawn egg, are refused, and refusal warnings are throttled per player.
 */
package me.dallelin.capybara

import org.bukkit.Bukkit
import org.bukkit.attribute.Attribute
import org.bukkit.entity.LivingEntity
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class MobToEggTest {
    /**
     * The spawn line's fourth word is the entity token, such as #12.
     */
    private fun spawn(type: String) = TestServer.run("spawn $type 2 -60 2").last().split(' ')[3]

    @Test
    fun `an egg turns a villager into its spawn egg for ten times its max health on a lucky roll`() {
        val villager = spawn("VILLAGER")
        TestServer.run("join eg1", "eg1 money 1000")
        // The catch is random, so the test throws up to 100 times. It keeps the first throw that
        // gives more than the throw line alone.
        val out = (1..100).asSequence().map { TestServer.run("eg1 egg $villager") }.first { it.size > 1 }
        // A villager's 20 max health gives a cost of 10 × 20 = 200.0, leaving 800.0 of the 1000.
        assertEquals(listOf("[world] spawned DROPPED_ITEM", "VILLAGER_SPAWN_EGG x1", "[world] removed VILLAGER $villager", "[eg1] [捕捉] 捕获成功, 共花费了 200.0"),
            out.drop(1).flatMap { it.split(Regex(" #\\d+ at .* (?=VILL)")) })
        assertEquals(800.0, Bukkit.getPlayerExact("eg1")!!.balance)
    }

    @Test
    fun `no egg or over 120 health can't be caught, a poor player is told the cost, warnings are throttled`() {
        val wither = spawn("WITHER"); val big = spawn("ZOMBIE"); val trader = spawn("WANDERING_TRADER")
        (Bukkit.getWorld("world")!!.entities.first { "#${it.entityId}" == big } as LivingEntity).getAttribute(Attribute.GENERIC_MAX_HEALTH)!!.baseValue = 120.1
        TestServer.run("join eg2", "join eg3", "eg2 money 99.9")
        val no = "[捕捉] 此生物无法被捕获!"
        // eg2's second refusal prints no warning, only the throw line. eg3 still gets the warning
        // at its first throw.
        assertEquals(listOf("[eg2] throws an egg at WITHER $wither", "[eg2] $no", "[eg2] throws an egg at ZOMBIE $big"),
            TestServer.run("eg2 egg $wither", "eg2 egg $big"))
        assertEquals(listOf("[eg3] $no"), TestServer.run("eg3 egg $big").drop(1))
        assertEquals(listOf("[eg2] [捕捉] 你没有足够的钱来捕捉这个生物! (需要 100.0)"), TestServer.run("quit eg2", "join eg2", "eg2 egg $trader").takeLast(1))
    }
}
