/*
 * Checks chat formatting: a chat line leaves as a ChatMessagePacket on the capybara:chat plugin
 * channel, and the test also checks the formatted message each player receives. The companion
 * registers a listener once that decodes every payload with the plugin's Gson into sent, so tests
 * read the newest packet. seen serializes a player's last message to MiniMessage with clock times
 * replaced by T, keeping the hover text stable.
 */
package me.dallelin.capybara

import me.dallelin.capybara.serves.chat.ChatMessagePacket
import me.dallelin.capybara.serves.chat.event.PlayerChatShowItemEvent
import me.dallelin.capybara.utils.serializer.BukkitSerializer
import net.kyori.adventure.text.minimessage.MiniMessage
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer
import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.inventory.ItemStack
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.util.Collections

class ChatTest {
    companion object {
        /**
         * Filled by the channel listener and read by tests, so the list is wrapped as
         * synchronized.
         */
        val sent: MutableList<ChatMessagePacket> = Collections.synchronizedList(mutableListOf())
        init {
            // Called with no commands before the plugin object is used for the registration below.
            TestServer.run()
            Bukkit.getMessenger().registerIncomingPluginChannel(CapybaraMachinery.plugin, "capybara:chat") { _, _, m ->
                sent += CapybaraMachinery.gson.fromJson(String(m), ChatMessagePacket::class.java)
            }
        }
    }
    private val mm = MiniMessage.miniMessage()
    /**
     * Matches hh:mm:ss times in the hover text, which change from run to run.
     */
    private val time = Regex("""\d\d:\d\d:\d\d""")
    private fun seen(name: String) = mm.serialize(Bukkit.getPlayerExact(name)!!.lastMessage!!).replace(time, "T")
    /**
     * Expected MiniMessage prefix of cqa's lines: the name in white, then a dark gray separator.
     */
    private val head = "<white>cqa</white> <dark_gray>»</dark_gray> "

    @Test
    fun `a chat line goes out on capybara chat and comes back to every player`() {
        TestServer.run("join cqa", "join cqb", "cqa give DIAMOND")
        // [i] stands for the held item and &c is a legacy red code. The packet keeps the raw text,
        // while players see both converted.
        val out = TestServer.run("cqa chat hi cqb [i] &cred")
        val p = sent.last()
        val json = GsonComponentSerializer.gson()
        // The packet carries the raw message, the header and hover as JSON components, and the
        // item in BukkitSerializer form.
        assertEquals(listOf("cqa", "hi cqb [i] &cred", head, "<gray>T", Material.DIAMOND),
            listOf(p.player, p.message, mm.serialize(json.deserialize(p.header)),
                mm.serialize(json.deserialize(p.hover)).replace(time, "T"), BukkitSerializer.toItemStack(p.itemStack!!).type))
        val line = "cqa » hi cqb [item.minecraft.diamond] red"
        // cqb is mentioned, so it gets a bell note and a title before the line. The console echo
        // keeps the raw text.
        assertEquals(listOf("[cqa] $line", "[cqb] note BELL 1", "[cqb] title @ | 有人在聊天中提及了你!", "[cqb] $line", "[console] cqa » hi cqb [i] &cred"),
            out.filter { Regex("""^\[(cqa|cqb|console\] cqa)""").containsMatchIn(it) })
        // For cqb its own name is shown yellow, and the item hover uses the diamond's translation
        // key.
        assertEquals("$head<#FCF9F3><hover:show_text:'<gray>T'>hi <yellow>cqb</yellow> <hover:show_item:diamond>[<lang:item.minecraft.diamond/>]</hover> <red>red", seen("cqb"))
    }

    @Test
    fun `mini message and legacy codes, own name highlighted, item swapped by a listener, no item`() {
        // Only cqd's show-item events get an emerald, so the diamond cqd holds is shown as an
        // emerald.
        Bukkit.getPluginManager().registerEvent(PlayerChatShowItemEvent::class.java, object : Listener {}, EventPriority.NORMAL, { _, e ->
            (e as PlayerChatShowItemEvent).takeIf { it.player.name == "cqd" }?.itemStack = ItemStack(Material.EMERALD)
        }, CapybaraMachinery.plugin)
        TestServer.run("join cqc", "join cqd", "cqd give DIAMOND", "cqd chat <mm>[i] <red>cqc</red> cqd")
        // Expected start of the line for every viewer: cqd's header, the hover with the time, then
        // the emerald in place of [i].
        val h = "<white>cqd</white> <dark_gray>»</dark_gray> <#FCF9F3><hover:show_text:'<gray>T'><hover:show_item:emerald>[<lang:item.minecraft.emerald/>]</hover> "
        assertEquals("$h<yellow>cqc</yellow> cqd", seen("cqc"))
        // Each viewer's own name turns yellow. For cqd, the red cqc written with <mm> stays red.
        assertEquals("$h<red>cqc</red> <yellow>cqd", seen("cqd"))
        TestServer.run("cqc chat &acqc cqd")
        // &a becomes green. cqc was never given an item, so its packet carries no itemStack.
        assertEquals("<white>cqc</white> <dark_gray>»</dark_gray> <#FCF9F3><hover:show_text:'<gray>T'><green>cqc </green><yellow>cqd", seen("cqd"))
        assertEquals(null, sent.last().itemStack)
        TestServer.run("cqc chat <mm><click:run_command:'/op cqc'><b>op</b></click>")
        // The click tag is escaped with backslashes and shown as text, while <b> still becomes
        // bold.
        assertEquals("<white>cqc</white> <dark_gray>»</dark_gray> <#FCF9F3><hover:show_text:'<gray>T'>\\<click:run_command:'/op cqc'><bold>op</bold>\\</click>", seen("cqd"))
    }
}
