/*
 * Plain immutable record of a quest's id, name and description.
 */
package me.dallelin.capybara.serves.quest.data

data class OnceQuest (
    val id: String,
    val name: String,
    val description: String,
)
