/*
 * Quest action kinds, each with a display label.
 */
package me.dallelin.capybara.serves.quest

enum class QuestType(val display: String) {

    BREAK("挖掘"), CRAFT("合成"),
    FISH("钓鱼"), PLACE("放置"),
    CONSUME("消耗"), KILL("击杀");

}
