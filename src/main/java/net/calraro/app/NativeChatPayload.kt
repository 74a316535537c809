/*
 * Builds the UTF-8 JSON request body from chat history and reply settings. encode always runs
 * messages through bounded first, so every request obeys its size limits.
 */
package net.calraro.app

import org.json.JSONArray
import org.json.JSONObject

object NativeChatPayload {
    /**
     * Drops other roles and blank messages, keeps the newest 20, then trims each one to at most
     * 4,000 characters; for example, 25 valid messages yield the last 20.
     */
    fun bounded(messages: List<NativeChatMessage>): List<NativeChatMessage> =
        messages
            .filter { (it.role == "user" || it.role == "assistant") && it.content.isNotBlank() }
            .takeLast(20)
            .map { it.copy(content = it.content.trim().take(4_000)) }

    fun encode(
        messages: List<NativeChatMessage>,
        responseLength: String,
        conversationLevel: String,
        memoryConsentVersion: String,
    ): ByteArray {
        val encodedMessages = JSONArray().apply {
            bounded(messages).forEach { message ->
                put(JSONObject().put("role", message.role).put("content", message.content))
            }
        }
        return JSONObject()
            .put("messages", encodedMessages)
            .put("responseLength", responseLength.lowercase())
            .put("conversationLevel", conversationLevel.lowercase())
            .put(
                "conversationMemoryConsentVersion",
                memoryConsentVersion
            )
            .toString()
            .toByteArray(Charsets.UTF_8)
    }
}
