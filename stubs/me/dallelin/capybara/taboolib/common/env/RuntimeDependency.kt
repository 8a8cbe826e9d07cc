// Stand-in for TabooLib (common.env): runtime dependency declarations; here only annotations, the build serves the libraries.
package me.dallelin.capybara.taboolib.common.env

@Retention(AnnotationRetention.RUNTIME)
annotation class RuntimeDependency(val value: String, val relocate: Array<String> = [], val transitive: Boolean = true)

@Retention(AnnotationRetention.RUNTIME)
annotation class RuntimeDependencies(vararg val value: RuntimeDependency)
