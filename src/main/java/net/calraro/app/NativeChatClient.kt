/*
 * Sends chat history to the assistant's chat endpoint over HTTP POST and passes the plain-text
 * reply to a callback as it arrives. Requests use the session cookie that the WebView's
 * CookieManager holds for that host. stream builds the JSON body with NativeChatPayload, turns a
 * non-2xx status into NativeChatException, then drains the body through streamText. signOut posts
 * to the sign-out endpoint. Each call opens and disconnects its own connection, so calls share
 * only the cookie store.
 */
package net.calraro.app

import android.webkit.CookieManager
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/** Talks to the Raymond chat API using the WebView session cookie. */
class NativeChatClient(private val cookieManager: CookieManager) {
    /**
     * Blocks the calling thread until the server closes the response, and runs onChunk on that
     * same thread for each decoded piece.
     */
    fun stream(
        messages: List<NativeChatMessage>,
        responseLength: String,
        conversationLevel: String,
        onChunk: (String) -> Unit,
    ) {
        val connection = URL("https://assistant.example/api/chat").openConnection() as HttpURLConnection
        try {
            connection.apply {
                requestMethod = "POST"
                // A redirect stays a 3xx status here, so the status check below can catch it.
                instanceFollowRedirects = false
                connectTimeout = 15_000
                // Zero means no read timeout, so a long reply is never cut off mid-stream; only
                // connecting is limited to 15 seconds.
                readTimeout = 0
                doOutput = true
                setRequestProperty("Accept", "text/plain")
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Origin", "https://assistant.example")
                setRequestProperty("Referer", "https://assistant.example/ask-assistant")
                // The Cookie header is sent only when the store has a non-blank value; otherwise
                // the server's status decides the outcome.
                cookieManager.getCookie("https://assistant.example")
                    ?.takeIf { it.isNotBlank() }
                    ?.let { setRequestProperty("Cookie", it) }
            }
            // The body must be written before responseCode is read, because reading the status
            // sends the request.
            connection.outputStream.use {
                it.write(
                    NativeChatPayload.encode(
                        messages, responseLength, conversationLevel, BuildConfig.CONVERSATION_MEMORY_CONSENT_VERSION
                    )
                )
            }
            // For example, 302 is reported as 401, while 500 stays 500.
            val status = connection.responseCode
            if (status !in 200..299) {
                // Redirects mean the session is gone, so they are reported as unauthorized.
                throw NativeChatException(if (status in 300..399) 401 else status)
            }
            connection.inputStream.buffered().use { streamText(it, onChunk) }
        } finally {
            connection.disconnect()
        }
    }

    fun signOut() {
        val connection = URL("https://assistant.example/api/auth/sign-out").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            connection.setRequestProperty("Origin", "https://assistant.example")
            connection.setRequestProperty("Referer", "https://assistant.example/ask-assistant")
            cookieManager.getCookie("https://assistant.example")
                ?.takeIf { it.isNotBlank() }
                ?.let { connection.setRequestProperty("Cookie", it) }
            // Reading the status sends the request; its value is discarded, so only I/O exceptions
            // reach the caller.
            connection.responseCode
        } finally {
            connection.disconnect()
        }
    }

    private fun streamText(input: InputStream, onChunk: (String) -> Unit) {
        val reader = input.reader(Charsets.UTF_8)
        // Each chunk holds at most 2,048 characters, and the reader keeps multi-byte UTF-8
        // characters whole across reads.
        val buffer = CharArray(2_048)
        while (true) {
            val read = reader.read(buffer)
            if (read < 0) break
            if (read > 0) onChunk(String(buffer, 0, read))
        }
    }
}
