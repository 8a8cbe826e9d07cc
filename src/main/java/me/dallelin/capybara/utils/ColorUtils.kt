package me.dallelin.capybara.utils

import java.awt.Color

/**
 * Scales each channel of a "#rrggbb" colour by factor, so 0.7 gives a darker shade of it.
 */
fun modifiedColorCode(color: String, factor: Float): String {
    val c = Color.decode(color)
    return "#%02x%02x%02x".format(
        (c.red * factor).toInt().coerceIn(0, 255),
        (c.green * factor).toInt().coerceIn(0, 255),
        (c.blue * factor).toInt().coerceIn(0, 255)
    )
}

/**
 * Mixes a "#rrggbb" colour three parts white to one part colour, the pale tint used for message text.
 */
fun whiteColorCode(color: String): String {
    val c = Color.decode(color)
    return "#%02x%02x%02x".format(255 - (255 - c.red) / 4, 255 - (255 - c.green) / 4, 255 - (255 - c.blue) / 4)
}
