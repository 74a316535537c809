/*
 * Tests NativeChatPayload's bounding and encoding: roles, blank and trimmed content, a count cap,
 * a length cap and lowercased labels.
 */
package net.calraro.app

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class NativeChatPayloadTest {
    @Test
    fun keepsTheLastTwentyUserAndAssistantMessagesTrimmedAndCapped() {
        val messages = listOf(NativeChatMessage("system", "rules"), NativeChatMessage("user", "  ")) +
            (1..21).map { NativeChatMessage(if (it % 2 == 0) "assistant" else "user", " message $it ") } +
            NativeChatMessage("user", "x".repeat(4_100))
        val bounded = NativeChatPayload.bounded(messages)
        assertEquals(20, bounded.size)
        assertEquals(NativeChatMessage("user", "message 3"), bounded.first())
        assertEquals(4_000, bounded.last().content.length)
        val payload = JSONObject(NativeChatPayload.encode(messages, "Long", "Expert", "v1").decodeToString())
        assertEquals(listOf("long", "expert", 20), listOf(payload["responseLength"], payload["conversationLevel"], payload.getJSONArray("messages").length()))
    }
}
