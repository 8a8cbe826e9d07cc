/*
 * One objective whose amount GroupQuest.isFinished checks each mapped progress value against.
 */
package me.dallelin.capybara.serves.quest.data

import me.dallelin.capybara.serves.quest.QuestType

data class SimpleQuest(
    val type: QuestType,
    var target: String,
    var amount: Int,
    val meta: HashMap<String, String>
)
