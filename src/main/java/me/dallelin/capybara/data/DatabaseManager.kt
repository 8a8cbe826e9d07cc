/*
 * Connects to the SQL database named in the "database" section of the payment config when the
 * plugin enables, then sets up five table objects. The host is built first, because the data
 * source comes from it. Each table has createTable() called before it is stored. Every field is
 * lateinit with a private setter, so reading one before init() finishes throws
 * UninitializedPropertyAccessException.
 */
package me.dallelin.capybara.data

import me.dallelin.capybara.CapybaraMachinery
import me.dallelin.capybara.data.table.TableAfdianCommodity
import me.dallelin.capybara.data.table.TableAfdianPayment
import me.dallelin.capybara.data.table.TableAfdianUser
import me.dallelin.capybara.data.table.TableBackpacks
import me.dallelin.capybara.data.table.TableQuests
import me.dallelin.capybara.taboolib.common.LifeCycle
import me.dallelin.capybara.taboolib.common.platform.Awake
import me.dallelin.capybara.taboolib.common.platform.SkipTo
import me.dallelin.capybara.taboolib.library.configuration.ConfigurationSection
import me.dallelin.capybara.taboolib.module.database.HostSQL
import javax.sql.DataSource

@SkipTo(LifeCycle.ENABLE)
object DatabaseManager {

    lateinit var host: HostSQL
        private set
    lateinit var dataSource: DataSource
        private set

    lateinit var tableAfdianUser: TableAfdianUser
        private set
    lateinit var tableAfdianPayment: TableAfdianPayment
        private set
    lateinit var tableAfdianCommodity: TableAfdianCommodity
        private set

    /* 背包 & 任务 */
    lateinit var tableBackpacks: TableBackpacks
        private set
    lateinit var tableQuests: TableQuests
        private set

    /**
     * Lazy, so the config is read only when init() first builds the host. If the section is
     * missing, the exception stops init() before any field is set.
     */
    private val databaseConfig: ConfigurationSection by lazy {
        CapybaraMachinery.payment.getConfigurationSection("database") ?: throw RuntimeException("Config 'database' does not exist.")
    }

    /**
     * Runs at the plugin's enable stage, so the tables are ready for code that runs after enable.
     */
    @Awake(LifeCycle.ENABLE)
    fun init() {
        host = HostSQL(databaseConfig)
        dataSource = host.createDataSource()
        // If a createTable() call throws, this field and all later fields stay unset.
        tableAfdianUser = TableAfdianUser().also { it.createTable() }
        tableAfdianPayment = TableAfdianPayment().also { it.createTable() }
        tableAfdianCommodity = TableAfdianCommodity().also { it.createTable() }
        tableBackpacks = TableBackpacks().also { it.createTable() }
        tableQuests = TableQuests().also { it.createTable() }
    }

}
