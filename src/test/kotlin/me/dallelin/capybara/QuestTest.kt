/*
 * Checks the beginner guide quest. Its state loads on join with a sidebar and is saved to the
 * quest table's once column on quit. Placing a crafting table finishes place_crafttable, the only
 * step howto accepts. bar reads the private static sideBar map of ScoreboardDisplay by reflection,
 * keyed by player name, and once reads the saved column for a UUID. The last test calls GroupQuest
 * and RewardQuest directly.
 */
package me.dallelin.capybara

import me.dallelin.capybara.serves.quest.QuestType
import me.dallelin.capybara.serves.quest.data.*
import me.dallelin.capybara.serves.quest.impl.once.ScoreboardDisplay
import me.dallelin.capybara.utils.serializer.BukkitSerializer
import net.megavex.scoreboardlibrary.api.sidebar.Sidebar
import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.inventory.ItemStack
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class QuestTest {
    @Suppress("UNCHECKED_CAST")
    private fun bar(p: String) = (ScoreboardDisplay::class.java.getDeclaredField("sideBar")
        .apply { isAccessible = true }.get(null) as Map<String, Sidebar>)[p]

    /**
     * One row per saved player. An empty list means nothing has been saved for that UUID yet.
     */
    private fun once(id: Any) = TestServer.sql { c ->
        c.prepareStatement("SELECT once FROM quest WHERE user=?").apply { setString(1, id.toString()) }.executeQuery()
            .use { r -> generateSequence { if (r.next()) r.getString(1) else null }.toList() }
    }

    @Test
    fun `quests load on join and are saved on quit`() {
        TestServer.run("join QtA")
        val b = bar("QtA")!!
        val id = Bukkit.getPlayerExact("QtA")!!.uniqueId
        assertTrue(b.players().any { it.name == "QtA" }, "loaded event shows the guide")
        assertEquals(emptyList<String>(), once(id))
        TestServer.run("quit QtA")
        // Quitting closes and removes the sidebar and saves an empty JSON list.
        assertTrue(b.closed() && bar("QtA") == null)
        assertEquals(listOf("[]"), once(id))
        TestServer.run("join QtA", "QtA look 0 -60 2", "QtA place CRAFTING_TABLE", "quit QtA")
        // The finished step is saved by its id.
        assertEquals(listOf("[\"place_crafttable\"]"), once(id))
        TestServer.run("join QtA")
        // With the step done, howto prints nothing and no sidebar is made on join.
        assertEquals(emptyList<String>(), TestServer.run("QtA /howto"))
        assertNull(bar("QtA"))
    }

    @Test
    fun `howto, the crafting table step and the sidebar`() {
        val help = "[QtB] [引导] 提示: 默认物品中含有一个工作台, 放置即可!"
        // howto with and without the step name give the same hint. drop(2) skips two earlier
        // lines.
        assertEquals(listOf(help, help), TestServer.run("join QtB", "QtB /howto", "QtB /howto place_crafttable").drop(2))
        assertEquals(listOf("[QtB] Invalid argument: nope (expected: place_crafttable)"), TestServer.run("QtB /howto nope"))
        val b = bar("QtB")!!
        assertEquals("引导", Bukkit.plain(b.title()))
        // Five lines: a blank, two lines of task text, a blank, and the command name.
        assertEquals(listOf("", "放置一个", "工作台", "", "/ʜᴏᴡᴛᴏ"), (0..4).map { Bukkit.plain(b.line(it)) })
        TestServer.run("QtB tp 3 -60 3")
        val b2 = bar("QtB")!!
        // A teleport closes the old sidebar and builds a new one.
        assertTrue(b.closed() && !b2.closed(), "rebuilt on teleport")
        val out = TestServer.run("QtB look 3 -60 5", "QtB place CRAFTING_TABLE", "QtB place CRAFTING_TABLE", "QtB /howto")
        // The table is placed twice, but the completion message appears only once.
        assertEquals(1, out.count { it == "[QtB] [引导] 你已经完成了全部的新手引导!" }, out.toString())
        assertFalse(out.any { "提示" in it })
        assertTrue(b2.closed() && bar("QtB") == null)
        // Asking for the step by name still gives its hint after completion.
        assertEquals(listOf(help), TestServer.run("QtB /howto place_crafttable"))
    }

    @Test
    fun `quest book`() {
        assertEquals(listOf("[QtC] book \"\" (1 pages)", "[QtC] page 1: 开发中, 将在近期上线!"),
            TestServer.run("join QtC", "QtC /quest book").filter { "book" in it || "page" in it })
    }

    @Test
    fun `group finished and reward execute`() {
        val a = SimpleQuest(QuestType.PLACE, "a", 3, hashMapOf())
        val b = SimpleQuest(QuestType.BREAK, "b", 5, hashMapOf())
        // The third SimpleQuest argument is the target. With targets 3 and 5, the map {a:3, b:4}
        // is unfinished because 4 is below 5, while {a:4, b:5} meets both targets.
        assertFalse(GroupQuest(0, hashMapOf(a to 3, b to 4), RewardQuest(listOf(), listOf())).isFinished())
        assertTrue(GroupQuest(0, hashMapOf(a to 4, b to 5), RewardQuest(listOf(), listOf())).isFinished())
        TestServer.run("join QtD")
        // %player_name% becomes QtD, so the command runs from the console as howto QtD and is
        // refused as an argument.
        val r = RewardQuest(listOf(BukkitSerializer.toBase64(ItemStack(Material.EMERALD, 4))), listOf("howto %player_name%"))
        val from = Bukkit.shown.size
        // onMain runs the reward on the server thread. Its output is read from Bukkit.shown
        // starting at from.
        Bukkit.getScheduler().onMain { r.execute(Bukkit.getPlayerExact("QtD")!!) }
        val out = Bukkit.shown.drop(from)
        assertEquals(listOf("[QtD] got EMERALD x4", "[console] Invalid argument: QtD (expected: place_crafttable)"), out)
    }
}
