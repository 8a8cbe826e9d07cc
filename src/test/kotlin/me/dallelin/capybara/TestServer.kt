package me.dallelin.capybara

import org.bukkit.Bukkit
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.craftbukkit.Main
import java.io.File
import java.sql.DriverManager

/** Starts the stand-in server with the plug-in once for all tests, on a fresh data folder and fresh tables. */
object TestServer {
    val tables = listOf("afdian_user", "afdian_payment", "afdian_commodity", "backpacks", "quest")

    init {
        val dir = File("target/test-server").apply { deleteRecursively() }
        System.setProperty("server.dir", dir.path)
        sql { c -> tables.forEach { c.createStatement().execute("DROP TABLE IF EXISTS $it") } }
        Main.start()
    }

    fun <T> sql(block: (java.sql.Connection) -> T): T {
        val db = YamlConfiguration.loadConfiguration(File("src/main/resources/payment.yml"))
        return DriverManager.getConnection(
            "jdbc:mariadb://127.0.0.1:3306/${db.getString("database.database")}",
            db.getString("database.user"), db.getString("database.password")
        ).use(block)
    }

    /** Runs console lines as the start reads them and returns what they showed. */
    fun run(vararg lines: String): List<String> {
        val from = Bukkit.shown.size
        lines.forEach { Main.run(it) }
        return synchronized(Bukkit.shown) { Bukkit.shown.drop(from) }
    }
}
