package me.dallelin.capybara

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer
import org.bukkit.Bukkit
import org.bukkit.configuration.file.YamlConfiguration
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.io.File

class BookTest {
    companion object {
        /**
         * Resolved on first use rather than when the class loads.
         */
        val dir by lazy { File(Bukkit.serverDir, "plugins/CapybaraMachinery") }
        /**
         * The start of the denial line a player without permission gets. Tests match it as a
         * prefix.
         */
        const val NOPERM = "I'm sorry, but you do not have permission"
        fun p(n: String) = Bukkit.getPlayerExact(n)!!
        /**
         * Turns a component into JSON so tests can look for style and click-event fields. A null
         * component fails at the !!.
         */
        fun json(c: Component?) = GsonComponentSerializer.gson().serialize(c!!)
        /**
         * Loaded fresh on each call, so it sees whatever itemscache last wrote.
         */
        fun items() = YamlConfiguration.loadConfiguration(File(dir, "items.yml"))

        /**
         * Runs once before all tests. bkA and bkC are operators and bkB is not, which the
         * permission checks rely on.
         */
        @JvmStatic @BeforeAll fun up() { TestServer.run("join bkA", "op bkA", "join bkB", "join bkC", "op bkC") }
    }

    @Test
    fun `open book shows the example's pages through MiniMessage`() {
        // The \\n in the expected strings is a literal backslash-n, the way page line breaks are
        // echoed.
        assertEquals(listOf("[bkA] book \"untitled\" (2 pages)", "[bkA] page 1: 示例图书\\n这是第一页", "[bkA] page 2: 这是第二页"),
            TestServer.run("bkA /bookindex open book example"))
        assertTrue(json(p("bkA").lastBook[0]).contains("\"bold\":true"))
    }

    @Test
    fun `open stack lists stack links then books, eleven to a page, as commands`() {
        // The default stack gets eleven links to example and one link to stack more. more links
        // back to default.
        File(dir, "book.yml").writeText("default:\n" + "  - id:example\n".repeat(11) + "  - stack:more\nmore: [id:example, stack:default]\n")
        TestServer.run("/bookindex reload")
        for (cmd in listOf("stack", "stack default")) {
            val out = TestServer.run("bkA /bookindex open $cmd")
            assertEquals("[bkA] book \"\" (2 pages)", out[0])
            // Stack links come before books, even though more is written after the eleven ids.
            assertTrue(out[1].startsWith("[bkA] page 1: 书本帮助内容界面\\n点选内容查看\\n\\n📚 more\\n📖 示例图书\\n"), out[1])
            // Page 1 holds the more link plus ten books, eleven entries in all. Page 2 holds the
            // last book.
            assertEquals(10, out[1].split("📖").size - 1)
            assertEquals(1, out[2].split("📖").size - 1)
            val page = json(p("bkA").lastBook[0])
            // The stack command must be present and sit before the first book command in the page
            // JSON.
            assertTrue(page.indexOf("/bookindex open stack more") in 0 until page.indexOf("/bookindex open book example"), page)
            // Entries are black with a run_command click, and the page has no white text.
            assertTrue(page.contains("\"color\":\"black\",\"click_event\":{\"action\":\"run_command\",\"command\":\"/bookindex open book example\"}") && !page.contains("white"), page)
        }
        // In the more stack, the link back to default carries a fixed label rather than the id
        // default.
        assertTrue(TestServer.run("bkA /bookindex open stack more")[1].endsWith("\\n\\n📚 书库主页\\n📖 示例图书\\n"))
    }

    @Test
    fun `reload re-reads the book folder, from console and permitted players only`() {
        // A file placed under book/ becomes the book t4 after a console reload.
        val f = File(dir, "book/t4.yml").apply { writeText("pages:\n  x: '<red>T4</red>'\n") }
        var out = TestServer.run("/bookindex reload", "bkA /bookindex open book t4")
        assertTrue("[console] [书库] 所有图书成功重载!" in out && "[bkA] page 1: T4" in out, "$out")
        f.delete()
        // With the file deleted, t4 still opens until a permitted reload. bkB's reload is refused,
        // and only bkA's clears the book.
        out = TestServer.run("bkB /bookindex reload", "bkA /bookindex open book t4", "bkA /bookindex reload", "bkA /bookindex open book t4")
        assertTrue(out[0].startsWith("[bkB] $NOPERM") && "[bkA] page 1: T4" in out && "[bkA] [书库] 所有图书成功重载!" in out, "$out")
        assertEquals("[bkA] [书库] 没有找到ID为 t4 的图书", out.last())
    }

    @Test
    fun `get gives the written book, an unknown id is answered`() {
        // Getting the same id twice gives two books. An unknown id gives only a message.
        val out = TestServer.run("bkA /bookindex get example", "bkA /bookindex get nope", "bkA /bookindex get example")
        val got = "[bkA] got WRITTEN_BOOK x1 \"示例图书\" lore=[一本示例图书] cmd=10001 pages=2"
        assertEquals(listOf(got, "[bkA] [书库] 成功获得实体书本!", "[bkA] [书库] 没有找到ID为 nope 的图书", got, "[bkA] [书库] 成功获得实体书本!"), out)
    }

    @Test
    fun `itemscache saves, gives back, lists and removes the held item`() {
        TestServer.run("bkC /bookindex get example")
        val held = p("bkC").inventory.itemInMainHand.clone()
        // The key c.d is stored as c, as the key set below shows. Dropping the held book and
        // getting a back checks that the saved item comes back equal.
        var out = TestServer.run("bkC /itemscache save c.d", "bkC /itemscache save a", "bkC /itemscache save b", "bkC drop", "bkC /itemscache get a", "bkC /itemscache list")
        assertTrue("[bkC] [容器] 成功保存为物品 a!" in out && "[bkC] [容器]  - 获取 a: [示例图书]" in out && "[bkC] [容器]  - 获取 b: [示例图书]" in out, "$out")
        assertEquals(held, p("bkC").inventory.itemInMainHand)
        // The list's last message carries a click that runs /itemscache get b.
        assertTrue(json(p("bkC").lastMessage).contains("/itemscache get b"))
        assertEquals(setOf("c", "a", "b"), items().getKeys(false))
        out = TestServer.run("bkC /itemscache remove a", "bkC /itemscache list", "bkC /itemscache get a", "bkB /itemscache list")
        assertEquals(setOf("b", "c"), items().getKeys(false))
        assertFalse(out.any { it.contains("获取 a") }, "$out")
        assertTrue(out[3].startsWith("[bkC] [容器] 无法获取物品 a") && out.last().startsWith("[bkB] $NOPERM"), "$out")
    }
}
