// Stand-in for TabooLib (common.platform): @Awake, @SkipTo, the Plugin base object and the service lookup.
package me.dallelin.capybara.taboolib.common.platform

import me.dallelin.capybara.taboolib.common.LifeCycle

@Target(AnnotationTarget.FUNCTION) @Retention(AnnotationRetention.RUNTIME)
annotation class Awake(val value: LifeCycle = LifeCycle.CONST)

@Target(AnnotationTarget.CLASS) @Retention(AnnotationRetention.RUNTIME)
annotation class SkipTo(val value: LifeCycle)

abstract class Plugin {
    open fun onLoad() {}
    open fun onEnable() {}
    open fun onActive() {}
    open fun onDisable() {}
}

object PlatformFactory {
    val services = HashMap<Class<*>, Any>()

    inline fun <reified T : Any> getService(): T =
        services[T::class.java] as? T ?: error("No service ${T::class.java.name}")
}
