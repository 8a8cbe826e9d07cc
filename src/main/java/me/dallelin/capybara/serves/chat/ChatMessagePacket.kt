package me.dallelin.capybara.serves.chat

import me.dallelin.capybara.CapybaraMachinery

data class ChatMessagePacket(
    val player: String,
    val message: String,
    val header: String,
    val hover: String,
    val itemStack: String?
) {

    /**
     * The field names become the JSON keys, so renaming a field changes the message format.
     */
    fun toJson(): String {
        return CapybaraMachinery.gson.toJson(this)
    }

}
