package net.calraro.app

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The native shell around the app's pages: a bar of native controls, shown only while signed in,
 * the voice controls that the voice page's state allows, and one page at a time: the voice page or
 * the full-text tools in the WebView, or the native text page.
 */
class RaymondAppShell(
    activity: Activity,
    private val webView: WebView,
    private val nativeChatView: View,
    onOpenLegacyLogin: () -> Unit,
    onOpenVoice: () -> Unit,
    onOpenTextChat: () -> Unit,
    private val onVoiceAction: (NativeVoiceAction) -> Unit,
) : LinearLayout(activity) {
    private enum class Page { VOICE, NATIVE_TEXT, FULL_TEXT_TOOLS }

    private var page = Page.VOICE
    private var voiceState = NativeVoiceUiState()
    private val bar = LinearLayout(activity)
    private val voiceControls = LinearLayout(activity)

    val isVoicePageVisible get() = page == Page.VOICE
    val isFullTextToolsVisible get() = page == Page.FULL_TEXT_TOOLS
    val isWebViewVisible get() = page != Page.NATIVE_TEXT

    init {
        orientation = VERTICAL
        setBackgroundColor(Color.rgb(15, 23, 42))
        bar.addView(nativeButton(activity, "Voice") { showVoicePage(); onOpenVoice() })
        bar.addView(nativeButton(activity, "Text") { showNativeTextPage(); onOpenTextChat() })
        bar.addView(nativeButton(activity, "Sign out", onOpenLegacyLogin))
        addView(bar)
        addView(voiceControls)
        val pages = FrameLayout(activity).apply {
            addView(webView)
            addView(nativeChatView)
        }
        addView(pages, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        setSignedIn(false)
        showVoicePage()
    }

    fun showVoicePage() = show(Page.VOICE)

    fun showNativeTextPage() = show(Page.NATIVE_TEXT)

    fun showFullTextTools() = show(Page.FULL_TEXT_TOOLS)

    private fun show(shown: Page) {
        page = shown
        webView.visibility = if (isWebViewVisible) VISIBLE else GONE
        nativeChatView.visibility = if (isWebViewVisible) GONE else VISIBLE
    }

    /** Signed out (account pages, a blank page) the bar hides; the page shown stays as it is. */
    fun setSignedIn(signedIn: Boolean) {
        bar.visibility = if (signedIn) VISIBLE else GONE
    }

    /** Shows the state's status and the controls that it allows; the default state shows none. */
    fun updateNativeVoiceState(state: NativeVoiceUiState) {
        if (state == voiceState) return
        voiceState = state
        voiceControls.removeAllViews()
        if (state.status.isNotBlank()) voiceControls.addView(TextView(context).apply { text = state.status })
        fun control(label: String, action: NativeVoiceAction) =
            voiceControls.addView(nativeButton(context, label) { onVoiceAction(action) })
        if (state.available && !state.active) control("Start", NativeVoiceAction.START)
        if (state.active && state.ready) {
            if (state.muted) control("Unmute", NativeVoiceAction.UNMUTE) else control("Mute", NativeVoiceAction.MUTE)
        }
        if (state.active) control("End", NativeVoiceAction.END)
        if (state.retry) control("Retry", NativeVoiceAction.RETRY)
    }
}

/** A plain button that runs onClick: the shell and the native text page build their controls with it. */
internal fun nativeButton(context: Context, label: String, onClick: () -> Unit): Button =
    Button(context).apply {
        text = label
        setOnClickListener { onClick() }
    }
