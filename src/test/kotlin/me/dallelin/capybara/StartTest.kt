/*
 * Starts the shared server, then checks that the plug-in logged its start lines and that every
 * table TestServer names exists in the test database.
 */
package me.dallelin.capybara

import org.bukkit.Bukkit
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StartTest {
    @Test
    fun `the plug-in enables from its plugin yml and creates its tables`() {
        TestServer.run()
        assertTrue(Bukkit.shown.any { it.endsWith("Successfully running CapybaraMachinery!") })
        assertTrue(Bukkit.shown.any { it.contains("ScoreboardLibrary Loaded: ") })
        // Collects table names from the connection's metadata until the result set runs out.
        val present = TestServer.sql { c ->
            c.metaData.getTables(c.catalog, null, "%", null).use { r -> generateSequence { if (r.next()) r.getString("TABLE_NAME") else null }.toList() }
        }
        assertTrue(present.containsAll(TestServer.tables), "tables: $present")
    }
}
