/*
 * Provides a five-category guide menu for players. The "craftbook" command opens page '1', and its
 * hidden "clearall" subcommand empties the context list of every page. Any click inside an
 * inventory whose holder is a GuideHolder is cancelled. When such an inventory is closed while its
 * holder is not yet marked closed, the same page is opened again one tick later. applyPaged puts
 * the five category icons on a Linked menu, and every icon goes through openPaged, which skips the
 * section already shown.
 */
package me.dallelin.capybara.serves.creative

import me.dallelin.capybara.serves.creative.pages.BasicPage
import me.dallelin.capybara.serves.creative.pages.GuideContext
import me.dallelin.capybara.taboolib.common.LifeCycle
import me.dallelin.capybara.taboolib.common.platform.Awake
import me.dallelin.capybara.taboolib.common.platform.command.PermissionDefault
import me.dallelin.capybara.taboolib.common.platform.command.command
import me.dallelin.capybara.taboolib.common.platform.event.SubscribeEvent
import me.dallelin.capybara.taboolib.common.platform.function.submit
import me.dallelin.capybara.taboolib.module.ui.type.Linked
import me.dallelin.capybara.taboolib.platform.util.buildItem
import org.bukkit.Material
import org.bukkit.entity.Player
import org.bukkit.event.inventory.InventoryClickEvent
import org.bukkit.event.inventory.InventoryCloseEvent

object CreativeUI {

    private val ICON_FISH = buildItem(Material.FISHING_ROD) {
        name = "&f渔业"
        hideAll()
        colored()
    }

    private val ICON_TOOL = buildItem(Material.LEAD) {
        name = "&f工具"
        hideAll()
        colored()
    }

    private val ICON_FARM = buildItem(Material.WOODEN_HOE) {
        name = "&f农业"
        hideAll()
        colored()
    }

    private val ICON_WEAPON = buildItem(Material.WOODEN_SWORD) {
        name = "&f武器"
        hideAll()
        colored()
    }

    private val ICON_MISC = buildItem(Material.STICK) {
        name = "&f杂物"
        hideAll()
        colored()
    }

    /**
     * One BasicPage per key '1' to '5', each with its own empty list. addContext uses !! on this
     * map, so a PageType char outside these keys throws; openPaged uses ?. and does nothing for
     * such a char.
     */
    internal val pages = hashMapOf(
        '1' to BasicPage('1', arrayListOf()),
        '2' to BasicPage('2', arrayListOf()),
        '3' to BasicPage('3', arrayListOf()),
        '4' to BasicPage('4', arrayListOf()),
        '5' to BasicPage('5', arrayListOf()),
    )

    @Awake(LifeCycle.ENABLE)
    fun reg() {
        command(
            name = "craftbook",
            permissionDefault = PermissionDefault.TRUE
        ){
            execute<Player> { s, _, _ ->
                pages['1']?.open(s)
            }
            literal("clearall", permission = "craftbook.clearall", hidden = true) {
                execute<Player> { s, _, _ ->
                    pages.forEach {
                        it.value.context.clear()
                    }
                    s.sendMessage("所有内容已经被清空!")
                }
            }
        }
    }

    @SubscribeEvent
    fun e(e: InventoryClickEvent) {
        if (e.inventory.holder is GuideHolder) {
            // Cancelling every click keeps items from being taken out of or moved in the guide.
            e.isCancelled = true
        }
    }

    @SubscribeEvent
    fun e(e: InventoryCloseEvent) {
        val h = e.inventory.holder
        val p = e.player
        if (h is GuideHolder && p is Player && !h.closed) {
            // The flag is set before scheduling so another close event on the same holder
            // schedules no second reopen.
            h.closed = true
            // Waits one tick so the reopen runs after the close event has finished. Passing 'x' as
            // the current section means the reopen is skipped only when h.char is 'x'.
            submit(delay = 1L) {
                openPaged(h.char, p, 'x')
            }
        }
    }

    /**
     * Slot '1' shows the tool icon and '2' shows fish. Example: on section '3', clicking the farm
     * icon does nothing, while the tool icon opens page '1'.
     */
    fun Linked<GuideContext>.applyPaged(player: Player, basic: BasicPage) {
        set('1', ICON_TOOL) {
            openPaged('1', player, basic.section)
        }
        set('2', ICON_FISH) {
            openPaged('2', player, basic.section)

        }
        set('3', ICON_FARM) {
            openPaged('3', player, basic.section)

        }
        set('4', ICON_WEAPON) {
            openPaged('4', player, basic.section)

        }
        set('5', ICON_MISC) {
            openPaged('5', player, basic.section)

        }
    }

    fun addContext(type: PageType, guideContext: GuideContext) {
        pages[type.char]!!.context.add(guideContext)
    }

    internal fun openPaged(c: Char, player: Player, current: Char) {
        if (c == current) return // 如果用户尝试打开当前页面则直接返回
        pages[c]?.open(player)
    }
}
