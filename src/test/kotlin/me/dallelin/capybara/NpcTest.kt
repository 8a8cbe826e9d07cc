/*
 * Runs console lines through TestServer to check /playernpc: full arguments spawn one NPC just
 * above the looked-at block, while no arguments or no block in range give only the usage line.
 */
package me.dallelin.capybara

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class NpcTest {
    @Test
    fun `playernpc makes a persistent titled human above the looked-at block`() {
        val out = TestServer.run("join np", "op np", "np look 0 -60 2", "np /playernpc pn1 #ff0000 Bob X")
        // The #b20000 part is what modifiedColorCode("#ff0000", 0.7) gives: 255 × 0.7 = 178.5,
        // truncated to 178, hex b2; block y -60 puts the NPC at -59.
        assertTrue("[npc] spawn pn1 PERSISTENT PLAYER at world 0.0,-59.0,2.0 {name=, titleHeight=-0.15, title=[&{#b20000}&lX, &{#ff0000}Bob]} controllers=[LookAtPlayer(8.0, 1.0)]" in out, "$out")
    }

    @Test
    fun `playernpc without arguments shows their order and without a block in range does nothing`() {
        TestServer.run("join nq", "op nq")
        val out = TestServer.run("nq /playernpc", "nq look 0 -60 9", "nq /playernpc pn2 #ff0000 Bob X")
        // Only the usage line is shown, so the out-of-range attempt printed nothing and spawned no
        // NPC.
        assertEquals(listOf("[nq] id, color, name, icon"), out)
    }
}
