/*
 * Creative guide categories, each tied to one digit char from '1' to '5'.
 */
package me.dallelin.capybara.serves.creative

enum class PageType(
    val char: Char
) {
    TOOL('1'),
    FISH('2'),
    FARM('3'),
    WEAPON('4'),
    MISC('5')
}
