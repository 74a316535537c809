/*
 * Stand-in for the assistant's chat API, which can't be had here: POST /api/chat and
 * POST /api/auth/sign-out over HTTPS on 127.0.0.1:443, with the certificate in stub.p12. The test
 * JVM's hosts file (hosts) points assistant.example at it and trusts stub.p12 (the pom's argLine).
 * A session is the "session" cookie; the sign-out ends it.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

object ChatApiStub {
    private val endedSessions = ConcurrentHashMap.newKeySet<String>()
    private val server by lazy {
        val password = "calraro-stub".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File("stubs/stub.p12").inputStream().use { load(it, password) } }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers.keyManagers, null, null) })
            createContext("/api/chat", ::chat)
            createContext("/api/auth/sign-out") { exchange ->
                session(exchange)?.let(endedSessions::add)
                exchange.sendResponseHeaders(204, -1)
                exchange.close()
            }
            executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
            start()
        }
    }

    /** Starts the server once for this JVM. */
    fun start() {
        server
    }

    private fun session(exchange: HttpExchange): String? =
        exchange.requestHeaders.getFirst("Cookie")?.split(";")?.map { it.trim() }
            ?.firstOrNull { it.startsWith("session=") }?.substringAfter("=")

    /** 401 without a live session; else streams a plain-text answer built from the payload. */
    private fun chat(exchange: HttpExchange) {
        val session = session(exchange)
        if (exchange.requestMethod != "POST" || session == null || session in endedSessions) {
            exchange.sendResponseHeaders(401, -1)
            return exchange.close()
        }
        val payload = JSONObject(exchange.requestBody.readBytes().decodeToString())
        val messages = payload.getJSONArray("messages")
        val lastUser = (messages.length() - 1 downTo 0).map { messages.getJSONObject(it) }
            .first { it.getString("role") == "user" }.getString("content")
        val answer = "You said \"$lastUser\" (${messages.length()} messages). " +
            "A ${payload.getString("responseLength")} answer at the ${payload.getString("conversationLevel")} level."
        exchange.responseHeaders.set("Content-Type", "text/plain; charset=utf-8")
        exchange.sendResponseHeaders(200, 0)
        exchange.responseBody.use { body ->
            answer.split(Regex("(?<= )")).forEach {
                body.write(it.toByteArray())
                body.flush()
            }
        }
    }
}
