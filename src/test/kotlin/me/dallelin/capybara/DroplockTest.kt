/*
 * Checks droplock. Its menu marks hotbar slots as locked, and a drop from a locked held slot is
 * cancelled with a sound and an action-bar line. The locked indices are stored as text in the
 * player's persistent data under dropKey, which lock reads back.
 */
package me.dallelin.capybara

import me.dallelin.capybara.serves.droplock.DroplockController.dropKey
import org.bukkit.Bukkit
import org.bukkit.craftbukkit.Main
import org.bukkit.persistence.PersistentDataType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DroplockTest {
    private fun lock(p: String) = Bukkit.getPlayerExact(p)!!.persistentDataContainer.get(dropKey, PersistentDataType.STRING)

    @Test
    fun `droplock locks a hotbar slot and a drop from it is stopped`() {
        val out = TestServer.run("join dl1", "dl1 /droplock", "dl1 click 11")
        assertTrue(out.contains("[dl1]   11: RED_STAINED_GLASS_PANE x1 \"第 3 格\" lore=[状态: 已锁定, , 单击切换]"), "$out")
        // hold 2 selects the locked index, and drop(2) skips the first two lines.
        assertEquals(listOf("[dl1] note BASS_DRUM 1", "[dl1] actionbar × 丢弃被阻止", "[dl1] drop cancelled"),
            TestServer.run("dl1 close", "dl1 hold 2", "dl1 give STONE", "dl1 drop").drop(2))
    }

    @Test
    fun `locks are stored as text and removed when none, other drops pass, back runs cd on the proxy`() {
        val out = TestServer.run("join dl2", "dl2 /droplock", "dl2 click 11", "dl2 click 16")
        assertTrue(out.contains("[dl2]   16: RED_STAINED_GLASS_PANE x1 \"第 8 格\" lore=[状态: 已锁定, , 单击切换]"), "$out")
        // Menu slot 11 maps to hotbar index 2 and slot 16 to index 7, that is, the menu slot minus
        // 9, stored comma-joined.
        assertEquals("2,7", lock("dl2"))
        TestServer.run("dl2 click 11", "dl2 click 16")
        // Clicking both again unlocks them. With no locks left, the key is removed rather than
        // stored empty.
        assertEquals(null, lock("dl2"))
        // Only index 2 is locked. Index 3 also holds stone, and its drop goes through.
        TestServer.run("dl2 click 11", "dl2 close", "dl2 hold 2", "dl2 give STONE", "dl2 hold 3", "dl2 give STONE")
        assertTrue(TestServer.run("dl2 drop").single().startsWith("[world] spawned DROPPED_ITEM"))
        val from = Bukkit.shown.size
        // These steps run in one scheduled task through Main.run, and their output is read from
        // Bukkit.shown starting at from.
        Bukkit.getScheduler().runTask(CapybaraMachinery.plugin) { Main.run("dl2 hold 2"); Main.run("dl2 click 0"); Main.run("dl2 drop") }
        TestServer.run("dl2 close")
        assertTrue(Bukkit.shown.drop(from).single().startsWith("[world] spawned DROPPED_ITEM"), "${Bukkit.shown.drop(from)}")
        // back opens the menu with a return clock at slot 8. Clicking it sends cd through the
        // proxy.
        assertTrue(TestServer.run("dl2 /droplock back").contains("[dl2]   8: CLOCK x1 \"返回上一菜单\""))
        assertEquals(listOf("[proxy] dl2 runs cd"), TestServer.run("dl2 click 8"))
    }
}
