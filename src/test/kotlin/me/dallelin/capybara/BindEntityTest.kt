/*
 * Checks bindentity: a player looking at a spawned cow binds a command to it. The command runs
 * only when a player riding that cow interacts with it, and bindentity without arguments removes
 * the binding.
 */
package me.dallelin.capybara

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class BindEntityTest {
    /**
     * The spawn line's fourth word is the entity token, such as #12, which look, ride and interact
     * take.
     */
    private fun cow() = TestServer.run("spawn COW 3 -60 3").last().split(' ')[3]

    @Test
    fun `a command bound to an entity runs when a riding player right-clicks it`() {
        val id = cow()
        assertEquals(listOf("[be1] 成功绑定命令 quest book"), TestServer.run("join be1", "op be1", "be1 look $id", "be1 /bindentity quest book").takeLast(1))
        assertEquals(listOf("[be1] rides COW $id", "[be1] book \"\" (1 pages)", "[be1] page 1: 开发中, 将在近期上线!"),
            TestServer.run("be1 ride $id", "be1 interact $id"))
    }

    @Test
    fun `no target is refused, no run unless riding, bindentity alone unbinds`() {
        val id = cow()
        assertEquals(listOf("[be2] 你没有指向任何实体"), TestServer.run("join be2", "op be2", "be2 /bindentity quest book").takeLast(1))
        // Interacting without riding yields only the bind line, and nothing from the command.
        assertEquals(listOf("[be2] 成功绑定命令 quest book"), TestServer.run("be2 look $id", "be2 /bindentity quest book", "be2 interact $id"))
        assertEquals(listOf("[be2] 成功移除实体绑定的命令"), TestServer.run("be2 /bindentity", "be2 ride $id", "be2 interact $id").take(1))
        // After unbinding, riding and interacting give no output at all.
        assertEquals(listOf<String>(), TestServer.run("be2 interact $id"))
    }
}
