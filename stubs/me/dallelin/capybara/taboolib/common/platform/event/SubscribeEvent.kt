// Stand-in for TabooLib (common.platform.event): @SubscribeEvent; the bootstrap registers such methods with Bukkit.
package me.dallelin.capybara.taboolib.common.platform.event

enum class EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }

@Target(AnnotationTarget.FUNCTION) @Retention(AnnotationRetention.RUNTIME)
annotation class SubscribeEvent(val priority: EventPriority = EventPriority.NORMAL, val ignoreCancelled: Boolean = false)
