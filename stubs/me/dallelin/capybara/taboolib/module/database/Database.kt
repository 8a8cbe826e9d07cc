// Stand-in for TabooLib (module.database): the SQL table DSL over JDBC (MariaDB), values always as parameters.
package me.dallelin.capybara.taboolib.module.database

import me.dallelin.capybara.taboolib.library.configuration.ConfigurationSection
import org.mariadb.jdbc.MariaDbDataSource
import java.sql.PreparedStatement
import java.sql.ResultSet
import javax.sql.DataSource

/**
 * TabooLib's ColumnTypeSQL offers many more types, integers included; this stub has only these
 * three.
 */
enum class ColumnTypeSQL { TEXT, MEDIUMTEXT, VARCHAR }
/**
 * KEY is the only option here and only adds a plain index, while TabooLib also has options such as
 * PRIMARY_KEY, UNIQUE_KEY, NOTNULL and AUTO_INCREMENT.
 */
enum class ColumnOptionSQL { KEY }

abstract class ColumnBuilder(val name: String) {
    abstract fun toSQL(): String
    open val indexSQL: String? get() = null
}

class SQL(name: String) : ColumnBuilder(name) {
    var type = ColumnTypeSQL.TEXT
    var length = 0
    val options = LinkedHashSet<ColumnOptionSQL>()

    fun type(type: ColumnTypeSQL, length: Int = 0, func: SQL.() -> Unit = {}) {
        this.type = type; this.length = length; func()
    }

    fun options(vararg options: ColumnOptionSQL) { this.options += options }

    override fun toSQL() = "`$name` ${type.name}" + (if (length > 0) "($length)" else "")

    override val indexSQL get() = if (ColumnOptionSQL.KEY in options) "KEY `idx_$name` (`$name`)" else null
}

abstract class Host<E : ColumnBuilder> {
    abstract fun columnBuilder(name: String): E
    abstract fun createDataSource(): DataSource
}

class HostSQL(section: ConfigurationSection) : Host<SQL>() {
    val host = section.getString("host", "localhost")!!
    val port = section.getInt("port", 3306)
    val user = section.getString("user", "root")!!
    val password = section.getString("password", "")!!
    val database = section.getString("database", "minecraft")!!

    override fun columnBuilder(name: String) = SQL(name)

    /**
     * TabooLib pools connections with HikariCP; this stub returns a bare MariaDB data source, so
     * each statement run through the run helper opens and closes its own connection.
     */
    override fun createDataSource(): DataSource = MariaDbDataSource("jdbc:mariadb://$host:$port/$database").apply {
        setUser(this@HostSQL.user)
        setPassword(this@HostSQL.password)
    }
}

class Criteria(val sql: String, val args: List<Any?>)

open class Filter {
    protected open fun criteria(key: String, value: Any?) =
        if (value == null) Criteria("`$key` IS NULL", emptyList()) else Criteria("`$key` = ?", listOf(value))

    @JvmName("eqInfix")
    infix fun String.eq(value: Any?) = criteria(this, value)
    fun eq(key: String, value: Any?) = criteria(key, value)
}

/** A where-block: every condition in it is ANDed. */
class WhereBlock : Filter() {
    val list = ArrayList<Criteria>()
    override fun criteria(key: String, value: Any?) = super.criteria(key, value).also { list += it }
}

open class Action : Filter() {
    internal val wheres = ArrayList<Criteria>()
    fun where(criteria: Criteria) { wheres += criteria }
    fun where(func: WhereBlock.() -> Unit) { wheres += WhereBlock().apply(func).list }
    internal fun whereSQL() = if (wheres.isEmpty()) "" else " WHERE " + wheres.joinToString(" AND ") { it.sql }
    internal fun whereArgs() = wheres.flatMap { it.args }
}

class ActionSelect : Action() {
    internal var rows = listOf<String>()
    internal var limit = -1
    fun rows(vararg rows: String) { this.rows = rows.toList() }
    fun limit(n: Int) { limit = n }
}

class ActionUpdate : Action() {
    internal val sets = LinkedHashMap<String, Any?>()
    fun set(key: String, value: Any?) { sets[key] = value }
}

class ActionInsert {
    internal val values = ArrayList<List<Any?>>()
    fun value(vararg values: Any?) { this.values += values.toList() }
}

private fun <R> DataSource.run(sql: String, args: List<Any?>, f: (PreparedStatement) -> R): R =
    connection.use { c ->
        c.prepareStatement(sql).use { ps ->
            args.forEachIndexed { i, v -> ps.setObject(i + 1, v) }
            f(ps)
        }
    }

class ResultQuery(private val ds: DataSource, private val sql: String, private val args: List<Any?>) {
    fun <R> map(f: ResultSet.() -> R): List<R> = ds.run(sql, args) { ps ->
        ps.executeQuery().use { rs -> ArrayList<R>().also { while (rs.next()) it += rs.f() } }
    }

    fun <R> firstOrNull(f: ResultSet.() -> R): R? = ds.run(sql, args) { ps ->
        ps.executeQuery().use { rs -> if (rs.next()) rs.f() else null }
    }
}

class Table<out T : Host<E>, E : ColumnBuilder>(val name: String, val host: T, func: Table<T, E>.() -> Unit) {
    private val columns = ArrayList<ColumnBuilder>()

    init { func() }

    fun add(name: String, func: E.() -> Unit) { columns += host.columnBuilder(name).apply(func) }

    fun createTable(dataSource: DataSource) {
        val defs = columns.map { it.toSQL() } + columns.mapNotNull { it.indexSQL }
        dataSource.run("CREATE TABLE IF NOT EXISTS `$name` (${defs.joinToString(", ")}) DEFAULT CHARSET=utf8mb4", emptyList()) { it.execute() }
    }

    fun select(dataSource: DataSource, func: ActionSelect.() -> Unit): ResultQuery {
        val a = ActionSelect().apply(func)
        val cols = if (a.rows.isEmpty()) "*" else a.rows.joinToString(", ") { "`$it`" }
        val sql = "SELECT $cols FROM `$name`" + a.whereSQL() + (if (a.limit >= 0) " LIMIT ${a.limit}" else "")
        return ResultQuery(dataSource, sql, a.whereArgs())
    }

    fun insert(dataSource: DataSource, vararg keys: String, func: ActionInsert.() -> Unit): Int {
        val a = ActionInsert().apply(func)
        if (a.values.isEmpty()) return 0
        val row = keys.joinToString(", ", "(", ")") { "?" }
        val sql = "INSERT INTO `$name` (${keys.joinToString(", ") { "`$it`" }}) VALUES " + a.values.joinToString(", ") { row }
        return dataSource.run(sql, a.values.flatten()) { it.executeUpdate() }
    }

    @JvmName("insertKeys")
    fun insert(dataSource: DataSource, keys: Array<String>, func: ActionInsert.() -> Unit): Int = insert(dataSource, *keys, func = func)

    fun update(dataSource: DataSource, func: ActionUpdate.() -> Unit): Int {
        val a = ActionUpdate().apply(func)
        if (a.sets.isEmpty()) return 0
        val sql = "UPDATE `$name` SET " + a.sets.keys.joinToString(", ") { "`$it` = ?" } + a.whereSQL()
        return dataSource.run(sql, a.sets.values.toList() + a.whereArgs()) { it.executeUpdate() }
    }
}
