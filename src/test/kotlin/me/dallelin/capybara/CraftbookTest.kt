/*
 * Checks the creative guide opened by craftbook: a 54-slot page with tab icons down the left
 * column and the entries added through CreativeUI.addContext. page builds the expected echo for a
 * given background number, with the entries listed between the tool tab and the fishing tab.
 * Contexts go straight into the shared CreativeUI, so clearall in the second test also empties
 * what the first added.
 */
package me.dallelin.capybara

import me.dallelin.capybara.serves.creative.CreativeUI
import me.dallelin.capybara.serves.creative.PageType
import me.dallelin.capybara.serves.creative.pages.GuideContext
import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.entity.Player
import org.bukkit.inventory.ItemStack
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CraftbookTest {
    /**
     * Tabs sit at slots 0, 9, 18, 27 and 36. Entries passed in belong in slots 2 onward, so they
     * are listed between slot 0 and slot 9.
     */
    private fun page(p: String, n: Int, vararg entries: String) = listOf("open \"[-11px]:assiahland:creative_background_$n:\" (54 slots)",
        "  0: LEAD x1 \"工具\"", *entries, "  9: FISHING_ROD x1 \"渔业\"", "  18: WOODEN_HOE x1 \"农业\"",
        "  27: WOODEN_SWORD x1 \"武器\"", "  36: STICK x1 \"杂物\"").map { "[$p] $it" }

    @Test
    fun `craftbook opens page 1 with its tabs and entries by order, a tab opens its page`() {
        // DIRT has order 1 and STONE order 5, so DIRT comes first at slot 2 even though it is
        // added second.
        CreativeUI.addContext(PageType.TOOL, GuideContext(ItemStack(Material.STONE), 5))
        CreativeUI.addContext(PageType.TOOL, GuideContext(ItemStack(Material.DIRT), 1))
        TestServer.run("join cb1")
        assertEquals(page("cb1", 1, "  2: DIRT x1", "  3: STONE x1"), TestServer.run("cb1 /craftbook"))
        // Slot 9 is the fishing tab, and page 2 has no entries.
        assertEquals(listOf("[cb1] close \"[-11px]:assiahland:creative_background_1:\"") + page("cb1", 2), TestServer.run("cb1 click 9"))
    }

    @Test
    fun `the current tab does nothing, entries stay and open their recipe, clearall empties every page`() {
        // The anonymous context overrides openCraft, so a click on it shows as a message carrying
        // the section character.
        CreativeUI.addContext(PageType.FARM, object : GuideContext(ItemStack(Material.PAPER)) {
            override fun openCraft(player: Player, section: Char) = player.sendMessage("craft paper $section")
        })
        TestServer.run("join cb2", "op cb2", "cb2 give DIAMOND", "cb2 /craftbook", "cb2 click 18")
        // Clicking slot 18 on the already open farm tab does nothing. Slot 2 opens the paper
        // recipe with section 3. Slot 81 is hotbar index 0 in a 54-slot view (54 + 27), which
        // holds the diamond.
        assertEquals(listOf("[cb2] craft paper 3"), TestServer.run("cb2 click 18", "cb2 click 2", "cb2 click 81"))
        val p = Bukkit.getPlayerExact("cb2")!!
        // The paper stays in the page and the diamond stays in the player's slot 0, so neither
        // click moved an item.
        assertEquals(listOf(Material.PAPER, Material.DIAMOND), listOf(p.openInventory.topInventory.getItem(2)?.type, p.inventory.getItem(0)?.type))
        TestServer.run("cb2 close")
        assertEquals(listOf("[cb2] 所有内容已经被清空!") + page("cb2", 1), TestServer.run("cb2 /craftbook clearall", "cb2 /craftbook"))
        // Slot 18 opens the farm tab, whose background is number 3.
        assertEquals(page("cb2", 3), TestServer.run("cb2 click 18").drop(1))
    }
}
