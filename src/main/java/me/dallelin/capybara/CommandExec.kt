/*
 * Carries a player name and command, serialized to JSON by the shared Gson.
 */
package me.dallelin.capybara

data class CommandExec(val player: String, val command: String) {
    fun toJson(): String = CapybaraMachinery.gson.toJson(this)
}
