/*
 * Drives the backpack commands and inventory through TestServer scripts. The tests check the
 * echoed lines, the item's persistent data and the backpacks table. Each test uses its own player
 * names, and mine keeps only the lines tagged with that name, so other output on the shared server
 * is ignored.
 */
package me.dallelin.capybara

import me.dallelin.capybara.serves.backpack.Backpacks
import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.inventory.ItemStack
import org.bukkit.persistence.PersistentDataType.Companion.INTEGER
import org.bukkit.persistence.PersistentDataType.Companion.STRING
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BackpackTest {
    private fun inv(name: String) = Bukkit.getPlayerExact(name)!!.inventory
    /**
     * A player's echoed lines start with the name in square brackets. Console lines, world lines
     * and other players' lines are dropped.
     */
    private fun mine(name: String, out: List<String>) = out.filter { it.startsWith("[$name]") }

    @Test
    fun `backpack get gives the 2, 4 and 6 row packs and the ender pack, other sizes are refused`() {
        // Sizes are given in rows, so 3 and x are refused while 2, 4 and 6 are handed out.
        val out = TestServer.run("join bpg", "op bpg", "bpg /backpack get 2", "bpg /backpack get 4", "bpg /backpack get 6",
            "bpg /backpack get 3", "bpg /backpack get x", "bpg /backpack getender")
        // The slot count is rows times 9. For example, medium has lore 36 and pdc size 36 / 9 = 4.
        // The ender pack has size -1. drop(1) skips one line from the setup steps.
        assertEquals(listOf("small" to 18, "medium" to 36, "large" to 54).map { (n, s) ->
            "[bpg] got PAPER x1 \"assiahland:backpack_$n\" lore=[大小: $s] pdc={backpack:size=${s / 9}}" } +
            listOf("[bpg] [背包] 没有大小为 3 的背包!", "[bpg] [背包] 没有大小为 x 的背包!",
                "[bpg] got PAPER x1 \"assiahland:backpack_enderchest\" pdc={backpack:size=-1}"), mine("bpg", out).drop(1))
    }

    @Test
    fun `a backpack opens empty, keeps its items in their slots across closes and is refused while open elsewhere`() {
        TestServer.run("join bpu", "join bpv", "op bpu", "bpu /backpack get 4", "bpu give DIAMOND 3", "bpu give EMERALD")
        assertEquals(listOf("[bpu] open \"assiahland:backpack_medium\" (36 slots)"), mine("bpu", TestServer.run("bpu use")))
        // After the first use, the held pack carries an id and the owner's UUID in its persistent
        // data.
        val pdc = inv("bpu").itemInMainHand.itemMeta.persistentDataContainer
        val id = pdc.get(Backpacks.keyID, STRING)
        assertEquals(inv("bpu").player.uniqueId.toString(), pdc.get(Backpacks.keyOwner, STRING))
        // In a 36-slot view, number key 1 moves the diamonds from hotbar index 1 into pack slot 5.
        // Index 0 holds the pack itself.
        TestServer.run("bpu click 5 number 1", "bpu close")
        // The data column is a comma-joined list of slots, with the first piece starting with "[".
        // The index of the first piece that is neither null nor [null is therefore the filled
        // slot, here 5. dirty reads back null after closing.
        val row = TestServer.sql { c ->
            c.prepareStatement("SELECT owner, dirty, data FROM backpacks WHERE packid = ?").apply { setString(1, id) }.executeQuery()
                .run { next(); listOf(getString(1), getString(2), getString(3).split(",").indexOfFirst { it != "null" && it != "[null" }) }
        }
        assertEquals(listOf(inv("bpu").player.uniqueId.toString(), null, 5), row)
        assertTrue("[bpu]   5: DIAMOND x3" in TestServer.run("bpu use"))
        TestServer.run("bpu click 65", "bpu click 5", "bpu close")
        // The clone carries the same pack id as the original.
        val copy = inv("bpu").itemInMainHand.clone()
        assertEquals(listOf("[bpu] open \"assiahland:backpack_medium\" (36 slots)", "[bpu]   0: EMERALD x1"), mine("bpu", TestServer.run("bpu use")))
        // bpu still has the pack open from the line above, so bpv's copy with the same id is
        // refused.
        inv("bpv").itemInMainHand = copy
        assertEquals(listOf("[bpv] [背包] 这个背包可能已经在别处被打开或没有此背包!"), mine("bpv", TestServer.run("bpv use")))
    }

    @Test
    fun `shulker boxes and backpacks can't go in, the open pack can't be swapped or dropped, the ender pack opens the ender chest`() {
        TestServer.run("join bpr", "op bpr", "bpr /backpack get 2", "bpr /backpack get 4", "bpr give SHULKER_BOX", "bpr give DIAMOND",
            "bpr /backpack getender", "bpr use")
        // The shulker box is set on the cursor directly, so the click tests only the rule against
        // placing it in the pack.
        val view = Bukkit.getPlayerExact("bpr")!!.openInventory.apply { cursor = ItemStack(Material.SHULKER_BOX) }
        TestServer.run("bpr click 5")
        assertEquals(listOf(null, Material.SHULKER_BOX), listOf(view.topInventory.getItem(5), view.cursor?.type))
        view.cursor = null
        // In the 18-slot view, raw slots 45 to 48 are hotbar indices 0 to 3: the open small pack,
        // the medium pack, the shulker box and the diamond. The offhand and number-key moves try
        // to bring the box or the open pack across. Only the drop gives an echoed refusal.
        val out = TestServer.run("bpr click 47", "bpr click 46", "bpr click 0 number 2", "bpr click 47 offhand", "bpr click 0 offhand",
            "bpr click 45 offhand", "bpr drop", "bpr click 48", "bpr close", "bpr use", "bpr close", "bpr hold 4", "bpr use")
        // it.drop(6) strips the six-character "[bpr] " prefix. The last use, with hotbar index 4
        // held, opens the ender chest.
        assertEquals(listOf("drop cancelled", "close \"assiahland:backpack_small\"", "open \"assiahland:backpack_small\" (18 slots)",
            "  0: DIAMOND x1", "close \"assiahland:backpack_small\"", "open \"Ender Chest\" (27 slots)"), mine("bpr", out).map { it.drop(6) })
        // Hotbar 0 to 4 and offhand slot 40 are shown as pdc size or material name. Both packs
        // stayed put, the box ended in the offhand, the diamond left index 3, and the ender pack
        // reads -1.
        assertEquals(listOf(2, 4, null, null, -1, "SHULKER_BOX"), listOf(0, 1, 2, 3, 4, 40).map { i ->
            inv("bpr").getItem(i)?.run { itemMeta.persistentDataContainer.get(Backpacks.keySize, INTEGER) ?: type.name } })
    }
}
