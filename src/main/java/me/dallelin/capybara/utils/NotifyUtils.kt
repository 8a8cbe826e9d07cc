/*
 * Builds chat components from tag markup parsed by mini(): a dark-gray bracketed prefix in one
 * color, then the message in a second color.
 */
package me.dallelin.capybara.utils

import me.dallelin.capybara.mini
import net.kyori.adventure.text.Component

fun buildMessage(prefix: String, message: String, color1: String, color2: String): Component {
    return "<dark_gray>[<color:$color1>$prefix</color>]</dark_gray> <color:$color2>$message".mini()
}

fun buildMessage(prefix: String, message: String, color: String): Component {
    // The message color is derived from the prefix color by whiteColorCode.
    return buildMessage(prefix, message, color, whiteColorCode(color))
}

fun buildSimpleMessage(message: String): Component {
    return buildMessage("提示", message, "#edf2f8", "#e3ddd3")
}
