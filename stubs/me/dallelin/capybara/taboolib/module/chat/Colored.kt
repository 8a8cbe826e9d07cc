// Stand-in for TabooLib (module.chat): '&' colour codes to legacy section-sign codes, and back to plain text.
package me.dallelin.capybara.taboolib.module.chat

private val HEX = Regex("&\\{#([0-9a-fA-F]{6})}")
private val CODE = Regex("&([0-9a-fk-orxA-FK-ORX])")
private val STRIP = Regex("(?i)§[0-9a-fk-orx]")

fun String.colored(): String =
    HEX.replace(this) { m -> "§x" + m.groupValues[1].map { "§$it" }.joinToString("") }
        .replace(CODE, "§$1")

fun String.uncolored(): String = replace(STRIP, "")
