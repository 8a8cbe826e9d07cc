package me.dallelin.capybara.serves.quest.data

import me.dallelin.capybara.CapybaraMachinery

/**
 * Each key maps to a count; data defaults to the creation time in epoch milliseconds.
 */
data class GroupQuest(
    val data: Long = System.currentTimeMillis(),
    val quest: HashMap<SimpleQuest, Int>,
    val rewards: RewardQuest
) {

    fun toJson(): String {
        return CapybaraMachinery.gson.toJson(this)
    }

    /**
     * True only when every entry's mapped progress has reached its amount; an empty map returns true.
     */
    fun isFinished(): Boolean {
        return quest.all { it.value >= it.key.amount }
    }

}
