/*
 * Lists the two shop directions, each with a color-coded icon and alias.
 */
package me.dallelin.capybara.serves.shopgui.objects

enum class DropletsType(val icon: String, val alias: String) {
    SELL("&6&l\uD83D\uDED2", "\u8D2D\u4E70"), /* BUY/SELL反向 */
    BUY("&2&l\uD83D\uDED2", "\u51FA\u552E")
}
