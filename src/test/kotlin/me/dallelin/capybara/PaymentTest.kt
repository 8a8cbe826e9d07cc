package me.dallelin.capybara

import com.sun.net.httpserver.HttpServer
import me.dallelin.capybara.serves.afdian.AfdianQuery
import me.dallelin.capybara.utils.serializer.BukkitSerializer
import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.inventory.ItemStack
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.net.InetSocketAddress

class PaymentTest {
    /**
     * Reads one column of the commodity row with this name. The column goes into the SQL text, and
     * only the name is bound.
     */
    private fun col(c: String, name: String) = TestServer.sql { it.prepareStatement("SELECT $c FROM afdian_commodity WHERE name=?")
        .apply { setString(1, name) }.executeQuery().use { r -> r.next(); r.getString(1) } }

    /** Runs [block] with `afdian.url` at an answer of this test's own: every query is paid with [plans]. */
    private fun <T> paid(vararg plans: Pair<String, Int>, block: () -> T): T {
        // Each pair becomes one plan object, name then expire_time.
        val list = plans.joinToString(",") { """{"name":"${it.first}","expire_time":${it.second}}""" }
        val out = """{"ec":200,"em":"ok","data":{"list":[{"sponsor_plans":[$list]}]}}""".toByteArray()
        // Port 0 lets the system pick a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Every path gets the same 200 answer, so the query-sponsor path needs no context of its
        // own.
        server.createContext("/") { ex -> ex.sendResponseHeaders(200, out.size.toLong()); ex.responseBody.use { it.write(out) } }
        server.start()
        val standIn = System.getProperty("afdian.url")
        System.setProperty("afdian.url", "http://127.0.0.1:${server.address.port}")
        // The old property value is put back and the server stopped even when the block throws.
        try { return block() } finally { System.setProperty("afdian.url", standIn); server.stop(0) }
    }

    /**
     * Opens the afdian menu, clicks the bind button at slot 9, and types the id as the next chat
     * line.
     */
    private fun bind(p: String, id: String) = TestServer.run("$p /afdian", "$p click 9", "$p chat $id")

    @Test
    fun `shop lists commodities paged, unbound icon, pay guide, back clock`() {
        TestServer.run("join PyS", "op PyS", "PyS give EMERALD", *(1..22).map { "PyS /afdian makecommodity s$it" }.toTypedArray())
        val shop = TestServer.run("PyS /payment")
        assertTrue("[PyS] open \"捐助商城\" (45 slots)" in shop)
        // With 22 commodities, page 1 shows 21 with the next button at 44. The 22nd shows on page
        // 2 at slot 11, beside a previous button at 43.
        assertEquals(21, shop.count { it.contains("BARRIER x1 \"暂未绑定爱发电账户\"") })
        assertTrue(shop.any { it.startsWith("[PyS]   44: FEATHER x1 \"下一页\"") })
        val p2 = TestServer.run("PyS click 44")
        assertTrue(p2.any { it.startsWith("[PyS]   11: BARRIER") } && "[PyS]   43: FEATHER x1 \"上一页\"" in p2)
        bind("PyS", "pys" + "0".repeat(25))
        val guide = TestServer.run("PyS /afdian", "PyS click 11")
        // After binding, the commodity shows a pay hint instead of the barrier, and clicking it
        // sends a payment link.
        assertTrue(guide.any { it.startsWith("[PyS]   11: ") && "单击前往付款" in it }, guide.toString())
        assertTrue(guide.containsAll(listOf("[PyS]  为选定的商品付款:\\n", "[PyS]    https://afdian.net/order/create")))
        // Slot 8 is the back clock, which runs cd through the proxy.
        assertTrue("[proxy] PyS runs cd" in TestServer.run("PyS /afdian", "PyS click 8"))
    }

    @Test
    fun `binding an account by the next chat line`() {
        val id = "pyb" + "1".repeat(22)
        val open = TestServer.run("join PyB", "join PyC", "PyB /afdian", "PyB click 9")
        assertTrue(open.containsAll(listOf("[PyB] close \"捐助商城\"", "[PyB]  爱发电帐号绑定指南:\\n")))
        val bad = "[PyB] [捐助] 输入的用户ID有误, 绑定帐号失败!"
        // PyB is still waiting after opening the guide, so its plain chat line is taken as the id.
        // This 24-character id is refused, as is the upper-case one below, while the 25-character
        // lower-case id binds.
        assertEquals(listOf(bad), TestServer.run("PyB chat pyb" + "1".repeat(21)))
        assertEquals(listOf(bad), bind("PyB", "PYB" + "1".repeat(22)).filter { "[捐助]" in it })
        val ok = bind("PyB", id)
        assertEquals(listOf("[PyB] [捐助] 成功绑定你的爱发电帐号! ($id)"), ok.filter { id in it })
        assertTrue(ok.last { "目前状态" in it }.contains("已绑定"))
        // An id already bound by PyB is refused for PyC.
        assertEquals(listOf("[PyC] [捐助] 这个帐号已经被其他人绑定过了!"), bind("PyC", id).filter { "[捐助]" in it })
        // Index 1 is the second line of the account command, which carries the bound id or the
        // unbound note.
        assertEquals("[PyB] [捐助] $id", TestServer.run("PyB /afdian account")[1])
        assertEquals("[PyC] [捐助] 未绑定", TestServer.run("PyC /afdian account")[1])
    }

    @Test
    fun `make a commodity and set its kit`() {
        TestServer.run("join PyK", "op PyK", "PyK give DIAMOND 2")
        assertEquals(listOf("[PyK] [捐助] 成功上架新的商品, 请在数据库继续完成配置!"), TestServer.run("PyK /afdian makecommodity pyk"))
        // makecommodity stores the held stack as the icon, in BukkitSerializer form.
        assertEquals("DIAMOND x2", BukkitSerializer.toItemStack(col("icon", "pyk")).toString())
        assertEquals("[PyK] open \"商品 pyk 的礼包内容\" (54 slots)", TestServer.run("PyK /afdian setcommodity pyk")[0])
        // In the 54-slot kit view, slot 81 is hotbar index 0, the diamonds. Closing the view saves
        // what it holds as the kit.
        assertTrue("[PyK] [捐助] 成功设置商品 pyk 的礼包内容" in TestServer.run("PyK click 81", "PyK close"))
        assertEquals("[DIAMOND x2]", BukkitSerializer.toItemStacks(col("kits", "pyk")).toString())
    }

    @Test
    fun `orders are listed and claimed once`() {
        val id = "pyo" + "2".repeat(22)
        TestServer.run("join PyO", "op PyO", "PyO give PAPER", "PyO /afdian makecommodity pyo", "PyO /afdian makecommodity pyn")
        // Only pyo gets a kit here, and pyn's claim below runs into the lack of one.
        TestServer.sql { it.prepareStatement("UPDATE afdian_commodity SET kits=? WHERE name=?").apply {
            setString(1, BukkitSerializer.toBase64(listOf(ItemStack(Material.EMERALD, 3)))); setString(2, "pyo") }.execute() }
        val page = "[PyO] open \"已支付但未领取的订单\" (45 slots)"
        // Before binding, slot 27 does not open the orders page.
        assertFalse(page in TestServer.run("PyO /afdian", "PyO click 27"))
        bind("PyO", id)
        // Outside paid, queryUserPlans returns an empty list for this id.
        assertEquals(listOf<Any>(), AfdianQuery.queryUserPlans(id), "the stand-in answers unpaid")
        // Three orders, two of them for pyo, told apart by expire_time.
        val plans = arrayOf("pyo" to 1700000000, "pyn" to 1700000001, "pyo" to 1700000002)
        val chest = "x1 \"商品名称:\" lore=["
        val again = paid(*plans) {
            assertEquals(plans.toList(), AfdianQuery.queryUserPlans(id))
            val inv = Bukkit.getPlayerExact("PyO")!!.inventory
            (0..35).forEach { inv.setItem(it, ItemStack(Material.STONE, 64)) }
            val first = TestServer.run("PyO click 27", "PyO click 9")
            assertTrue(page in first && "[PyO]   9: CHEST ${chest}pyo,  , 点击领取订单]" in first, first.toString())
            assertTrue(first.containsAll(listOf("[PyO] got EMERALD x3", "[PyO] [捐助] 成功领取此订单中的内容!")))
            assertTrue(first.any { it.startsWith("[world] spawned DROPPED_ITEM") && it.endsWith("EMERALD x3") }, "a full inventory drops the kit")
            val reopened = TestServer.run("PyO /afdian", "PyO click 27")
            val uuid = Bukkit.getPlayerExact("PyO")!!.uniqueId
            // Marks the pyo order with expire time 1700000002 as claimed, after reopened was
            // listed.
            TestServer.sql { it.prepareStatement("INSERT INTO afdian_payment VALUES (?,?,?)").apply {
                setString(1, uuid.toString()); setString(2, "pyo"); setString(3, "1700000002") }.execute() }
            // reopened still offers that order at slot 10, so its claim fails. On the fresh page
            // pyn comes first at slot 9, and it has no kit.
            reopened + TestServer.run("PyO click 10", "PyO /afdian", "PyO click 27", "PyO click 9")
        }
        assertTrue("[PyO]   9: CHEST ${chest}pyn,  , 点击领取订单]" in again, again.toString())
        assertEquals(listOf("[PyO] [捐助] 领取失败, 此订单已经被领取过了!", "[PyO] [捐助] 领取失败, 这个商品的礼包不存在!"),
            again.filter { "领取" in it && "[捐助]" in it })
        assertFalse(again.any { "got EMERALD" in it })
        // Slot 18 lists the claimed orders: both pyo orders, without the claim hint.
        val done = TestServer.run("PyO /afdian", "PyO click 18")
        assertEquals(listOf("[PyO]   9: CHEST ${chest}pyo]", "[PyO]   10: CHEST ${chest}pyo]"), done.filter { "CHEST" in it })
    }
}
