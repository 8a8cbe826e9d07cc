/*
 * Ties a UUID to once strings, a daily and a weekly GroupQuest, and a done string.
 */
package me.dallelin.capybara.serves.quest.data

import java.util.UUID

data class PlayerQuest(
    val uuid: UUID,
    val once: MutableList<String>,
    var daily: GroupQuest,
    var weekly: GroupQuest,
    var done: String = "0;0"
)
