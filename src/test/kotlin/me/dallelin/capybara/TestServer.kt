package me.dallelin.capybara

import org.bukkit.Bukkit
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.craftbukkit.Main
import java.io.File
import java.sql.DriverManager

/**
 * Starts the stand-in server with the plug-in once for all tests, on a fresh data folder and fresh tables in
 * the tests' own database, `capybara_test`, so the start's `capybara` is left alone.
 */
object TestServer {
    val tables = listOf("afdian_user", "afdian_payment", "afdian_commodity", "backpacks", "quest")
    private val payment = File("target/test-server/plugins/CapybaraMachinery/payment.yml")

    init {
        val dir = File("target/test-server").apply { deleteRecursively() }
        System.setProperty("server.dir", dir.path)
        payment.parentFile.mkdirs()
        payment.writeText(File("src/main/resources/payment.yml").readText().replace("database: capybara", "database: capybara_test"))
        sql { c -> tables.forEach { c.createStatement().execute("DROP TABLE IF EXISTS $it") } }
        Main.start()
    }

    fun <T> sql(block: (java.sql.Connection) -> T): T {
        val db = YamlConfiguration.loadConfiguration(payment)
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
