package me.dallelin.capybara.utils.serializer

import java.util.Base64

object ListSerializer {

    /**
     * 序列化
     * @param list 需要序列化的字符串列表
     * @return 序列化后的字符串
     */
    fun serializeToString(list: List<String>): String {
        val serializedList = StringBuilder()
        for (item in list) {
            // Items must not contain ';', or they split apart on decode.
            serializedList.append(item).append(";")
        }

        val serializedString = serializedList.toString()
        // Encoding UTF-8 as Base64 keeps the stored text ASCII-only.
        return Base64.getEncoder().encodeToString(serializedString.toByteArray(Charsets.UTF_8))
    }

    /**
     * 反序列化
     * @param serializedString 已序列化的字符串
     * @return 反序列化后的字符串列表 (ArrayList)
     */
    fun deserializeFromString(serializedString: String): List<String> {
        val decodedBytes = Base64.getDecoder().decode(serializedString)
        val deserializedString = String(decodedBytes, Charsets.UTF_8)

        // Every item ends with ';', so the last piece is the empty tail after it and is dropped.
        val items = deserializedString.split(";").dropLast(1)
        // Returns a mutable ArrayList copy of the split result.
        return ArrayList(items)
    }
}
