/*
 * Turns a living mob into its spawn egg when a player hits it with a thrown egg and can pay. The
 * damage handler finds the player behind the egg and builds the material name "<TYPE>_SPAWN_EGG".
 * It prices the capture from max health rounded to one decimal and scales that price for listed
 * types. If the balance covers it, a roll decides whether to withdraw, drop the egg and remove the
 * mob. Warnings pass through a per-player baffle that is reset on quit, while success messages
 * always go out.
 */
package me.dallelin.capybara.serves.mobtoegg

import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.TimeUnit

import kotlin.math.pow
import kotlin.math.roundToInt

import me.dallelin.capybara.taboolib.common.platform.event.EventPriority
import me.dallelin.capybara.taboolib.common.platform.event.SubscribeEvent
import me.dallelin.capybara.taboolib.common5.Baffle
import me.dallelin.capybara.taboolib.platform.compat.getBalance
import me.dallelin.capybara.taboolib.platform.compat.withdrawBalance
import me.dallelin.capybara.utils.EntityUtils
import me.dallelin.capybara.utils.buildMessage
import me.dallelin.capybara.utils.whiteColorCode

import org.bukkit.Material
import org.bukkit.attribute.Attribute
import org.bukkit.entity.EntityType
import org.bukkit.entity.LivingEntity
import org.bukkit.entity.Player
import org.bukkit.event.entity.EntityDamageByEntityEvent
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.inventory.ItemStack

object MobToEgg {

    private val color = "#76c1e1"
    private val prefix = whiteColorCode(color)
    private val baffle = Baffle.of(2, TimeUnit.SECONDS)

    /**
     * Cost multipliers by entity type, applied after the 120 cap check.
     */
    val costMultipliers = listOf(
        EntityType.VILLAGER to 10,
        EntityType.WANDERING_TRADER to 5
    )

    @SubscribeEvent(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun e(e: EntityDamageByEntityEvent) {
        if (e.damager.type == EntityType.EGG) {
            EntityUtils.getRootDamage(e).ifPresent { player ->
                val entityType = e.entity.type
                val egg = try {
                    // Types with no matching spawn egg material throw here and are reported as
                    // uncatchable.
                    ItemStack(Material.valueOf("${entityType}_SPAWN_EGG"))
                } catch (e: Exception) {
                    return@ifPresent warn(player, "此生物无法被捕获!")
                }

                val entity = e.entity as LivingEntity
                entity.getAttribute(Attribute.GENERIC_MAX_HEALTH)?.let { healthAttribute ->
                    val maxHealth = healthAttribute.value

                    // For example, max health 20.0 costs 20.0, and a 20-health villager then costs
                    // 200.
                    var cost = maxHealth.roundToDecimal(1)

                    // The cap is checked on the base cost, so multiplied costs above 120 are still
                    // allowed.
                    if (cost > 120) {
                        return@ifPresent warn(player, "此生物无法被捕获!")
                    }

                    if (costMultipliers.map { it.first }.contains(entityType)) {
                        cost *= costMultipliers.first { it.first == entityType }.second
                    }

                    if (getBalance(player) >= cost) {
                        // The roll gives 1–100, and only values 80–100 pass, a 21% chance. A
                        // failed roll charges nothing and sends no message.
                        if (ThreadLocalRandom.current().nextInt(1, 100 + 1) >= 80) {
                            withdrawBalance(player, cost)
                            entity.world.dropItem(entity.location, egg)
                            entity.remove()
                            return@ifPresent notify(player, "捕获成功, 共花费了 $cost")
                        }
                    } else {
                        return@ifPresent warn(
                            player,
                            "你没有足够的钱来捕捉这个生物! <gray>(需要 $cost)"
                        )
                    }
                }
            }
        }
    }


    /**
     * Scales the value, rounds it to an integer and scales it back, so 12.345 with 1 place gives
     * 123 / 10 = 12.3.
     */
    fun Double.roundToDecimal(decimalPlaces: Int): Double {
        val factor = 10.0.pow(decimalPlaces)
        return (this * factor).roundToInt() / factor
    }

    @SubscribeEvent
    fun e(e: PlayerQuitEvent) {
        // Clears the player's baffle state so the next session starts with no warning delay.
        baffle.reset(e.player.name)
    }

    private fun notify(player: Player, message: String) {
        player.sendMessage(buildMessage("捕捉", message, color, prefix))
    }

    private fun warn(player: Player, message: String) {
        // Only warnings are rate-limited, keyed by player name.
        if (baffle.hasNext(player.name)) notify(player, "<color:#f6bbb2>$message")
    }


}
