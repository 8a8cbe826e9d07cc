package me.dallelin.capybara.utils.serializer

import java.util.Base64

object StringSerializer {

    /**
     * 序列化
     * @param str 需要序列化的字符串
     * @return 序列化后的字符串
     */
    fun serializeToString(str: String): String {
        // UTF-8 bytes to standard Base64, e.g. "hi" becomes "aGk=".
        return Base64.getEncoder().encodeToString(str.toByteArray(Charsets.UTF_8))
    }

    /**
     * 反序列化
     * @param serializedString 已序列化的字符串
     * @return 反序列化后的字符串
     */
    fun deserializeFromString(serializedString: String): String {
        // Throws IllegalArgumentException on invalid Base64 input.
        val decodedBytes = Base64.getDecoder().decode(serializedString)
        return String(decodedBytes, Charsets.UTF_8)
    }
}
