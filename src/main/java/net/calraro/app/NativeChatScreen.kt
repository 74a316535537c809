package net.calraro.app

import android.app.Activity
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import java.util.concurrent.Executors

/**
 * The native text chat: the conversation, the response length and conversation level choices, a
 * message field with Send, and buttons to the voice page and the full text chat. Each answer is
 * streamed by NativeChatClient on a background thread and appended on the UI thread.
 */
class NativeChatScreen(
    private val activity: Activity,
    private val client: NativeChatClient,
    onOpenVoice: () -> Unit,
    onOpenFullTextChat: () -> Unit,
) : LinearLayout(activity) {
    private val messages = mutableListOf<NativeChatMessage>()
    private val worker = Executors.newSingleThreadExecutor()
    private val conversation = TextView(activity)
    private val error = TextView(activity)
    private val responseLength = choice("Short", "Medium", "Long")
    private val conversationLevel = choice("Casual", "Standard", "Expert")
    private val input = EditText(activity).apply { hint = "Message" }
    private val sendButton = nativeButton(activity, "Send", ::send)

    init {
        orientation = VERTICAL
        addView(LinearLayout(activity).apply {
            addView(nativeButton(activity, "Voice", onOpenVoice))
            addView(nativeButton(activity, "Full text chat", onOpenFullTextChat))
        })
        addView(ScrollView(activity).apply { addView(conversation) }, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        addView(error)
        addView(LinearLayout(activity).apply {
            addView(responseLength)
            addView(conversationLevel)
        })
        addView(LinearLayout(activity).apply {
            addView(input, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            addView(sendButton)
        })
    }

    private fun choice(vararg labels: String) = Spinner(activity).apply {
        adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, labels)
        setSelection(1)
    }

    /** Sends the whole conversation with the chosen labels; Send stays disabled while it streams. */
    private fun send() {
        val text = input.text.toString()
        if (text.isBlank()) return
        input.setText("")
        messages += NativeChatMessage("user", text)
        val sent = messages.toList()
        val length = responseLength.selectedItem.toString()
        val level = conversationLevel.selectedItem.toString()
        messages += NativeChatMessage("assistant", "")
        sendButton.isEnabled = false
        error.text = ""
        showConversation()
        worker.execute {
            val failure = try {
                client.stream(sent, length, level) { chunk -> onUiThread { appendToReply(chunk) } }
                null
            } catch (e: NativeChatException) {
                e.message
            } catch (e: Exception) {
                NativeChatException(500).message
            }
            onUiThread {
                if (messages.last().content.isEmpty()) messages.removeAt(messages.lastIndex)
                error.text = failure.orEmpty()
                sendButton.isEnabled = true
                showConversation()
            }
        }
    }

    private fun appendToReply(chunk: String) {
        val reply = messages.last()
        messages[messages.lastIndex] = reply.copy(content = reply.content + chunk)
        showConversation()
    }

    private fun showConversation() {
        conversation.text = messages.joinToString("\n\n") {
            (if (it.role == "user") "You: " else "Raymond: ") + it.content
        }
    }

    /** Runs on the UI thread unless shut down, so that no late chunk reaches the views. */
    private fun onUiThread(block: () -> Unit) = activity.runOnUiThread { if (!worker.isShutdown) block() }

    fun shutdown() {
        worker.shutdownNow()
    }
}
