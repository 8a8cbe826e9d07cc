/*
 * Stores a string map as Base64 of UTF-8 text, where each entry is written as key=value followed
 * by ';'. Reading it back decodes the text, splits it on ';' and then splits each piece on '='.
 */
package me.dallelin.capybara.utils.serializer

import java.util.Base64

object HashMapSerializer {

    /**
     * 序列化
     * @param map 需要序列化的HashMap
     * @return 序列化后的字符串
     */
    fun serializeToString(map: HashMap<String, String>): String {
        val serializedMap = StringBuilder()
        for ((key, value) in map) {
            // For example, {a=1, b=2} becomes "a=1;b=2;" before encoding, in HashMap iteration
            // order.
            serializedMap.append("$key=$value").append(";")
        }

        val serializedString = serializedMap.toString()
        return Base64.getEncoder().encodeToString(serializedString.toByteArray(Charsets.UTF_8))
    }

    /**
     * 反序列化
     * @param serializedString 已序列化的字符串
     * @return 反序列化后的HashMap
     */
    fun deserializeFromString(serializedString: String): HashMap<String, String> {
        // Throws IllegalArgumentException if the input is not valid Base64.
        val decodedBytes = Base64.getDecoder().decode(serializedString)
        val deserializedString = String(decodedBytes, Charsets.UTF_8)

        val entries = deserializedString.split(";")
        val map = HashMap<String, String>()

        for (entry in entries) {
            val keyValue = entry.split("=")
            // Pieces that do not split into exactly two parts are skipped, such as the empty tail
            // after the final ';'.
            if (keyValue.size == 2) {
                val key = keyValue[0]
                val value = keyValue[1]
                map[key] = value
            }
        }

        return map
    }
}
