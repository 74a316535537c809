/*
 * Robolectric tests that drive MainActivity through its view tree: launch() builds the activity,
 * the getters find the RaymondAppShell at the content root and the single WebView inside it, and
 * the helpers click visible buttons by label and read the texts on screen. Page loads, JavaScript
 * replies, permission prompts and activity results are all played through Robolectric shadows. The
 * native chat tests reach ChatApiStub over HTTPS on a real worker thread, so they poll while
 * pumping the main looper. Every getter depends on controller, so launch() must come first in each
 * test.
 */
package net.calraro.app

import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.RoboCookieManager
import android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE
import android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.lang.reflect.Proxy
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCookieManager
import org.robolectric.shadows.ShadowToast
import stubs.ChatApiStub

/**
 * Tests compare webView.url with this exact string, so the query order matters; a voice link adds
 * "&start=1" to the end, and the login and full-text URLs keep only source, clientVersion and
 * nativeShell.
 */
private const val START = "https://assistant.example/ask-assistant?renderer=gpu&source=android&clientVersion=1.0.11-pilot&nativeShell=1"

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Set only by launch(); as a lateinit, reading it earlier throws
     * UninitializedPropertyAccessException, and so does every getter below.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    /**
     * The shell must be the first child of the content root; the cast fails if the activity sets
     * any other root view.
     */
    private val shell get() = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as RaymondAppShell
    /**
     * single() fails on zero or on more than one WebView, so this also checks that both pages
     * share one WebView.
     */
    private val webView get() = views(shell).filterIsInstance<WebView>().single()
    private val chrome get() = shadowOf(webView).webChromeClient

    /**
     * start() only touches a lazy server, so the stub is started once per JVM, although every test
     * calls it.
     */
    @Before
    fun startStub() = ChatApiStub.start()

    private fun launch(intent: Intent? = null) {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /**
     * Pre-order and depth-first, so texts come out in layout order: the three bar buttons first,
     * then the voice controls, then the pages. The voice tests rely on this order when they
     * drop(3).
     */
    private fun views(root: View): Sequence<View> = sequence {
        yield(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) yieldAll(views(root.getChildAt(i)))
    }

    /**
     * isShown is true only when the view and all its ancestors are visible, so the hidden bar or
     * the hidden native chat page adds nothing. Buttons count as TextViews and their labels are
     * listed; the EditText is left out.
     */
    private fun shownTexts() = views(shell).filter { it.isShown && it is TextView && it !is EditText }.map { (it as TextView).text.toString() }.toList()

    /**
     * Throws NoSuchElementException when no visible button has that label, so a click on a control
     * the state did not create fails the test.
     */
    private fun click(label: String) = views(shell).filterIsInstance<Button>().first { it.isShown && it.text == label }.performClick()

    /**
     * Runs the main looper's tasks that fall due within the next 350 ms of Robolectric's clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350))

    /** From here on each load runs the page-start callbacks, as a page would. */
    private fun open(url: String) {
        // Set before loadUrl, so this load and every later loadUrl, including bare ones in the
        // tests, runs the page-started and page-finished callbacks.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks()
        webView.loadUrl(url)
        idle()
    }

    private fun waitFor(condition: () -> Boolean) {
        // Real time, because the chat answer comes from a real executor thread and its
        // runOnUiThread blocks sit on the main looper until it is idled; after 10 s check throws
        // "timed out".
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * WebView hands an evaluateJavascript result back as a JSON value, so the page's state string
     * arrives JSON-quoted. This answers the most recent script, which must therefore be the state
     * poll.
     */
    private fun pageReturns(state: String) = shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote(state))

    /**
     * Send is enabled again only in the worker's final UI block, so this waits for the whole
     * stream. A blank message returns before Send is disabled, so the wait ends at once.
     */
    private fun sendMessage(text: String) {
        views(shell).filterIsInstance<EditText>().single().setText(text)
        click("Send")
        waitFor { views(shell).filterIsInstance<Button>().first { it.text == "Send" }.isEnabled }
    }

    @Test
    fun startLoadsTheStartPage() {
        launch()
        assertEquals(START, webView.url)
        assertTrue(shell.isVoicePageVisible)
    }

    @Test
    fun voiceLinkAddsStartOnLaunchAndOnNewIntent() {
        val voiceLink = Intent(Intent.ACTION_VIEW, Uri.parse("calraro://voice"))
        launch(voiceLink)
        assertEquals("$START&start=1", webView.url)
        // Only the exact voice link adds start; a different path on the same scheme loads the
        // plain start page.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("calraro://voice/other")))
        assertEquals(START, webView.url)
        open(START)
        click("Text")
        // The native text page is showing here, so the voice link must also switch the shell back
        // to the voice page.
        controller.newIntent(voiceLink)
        assertEquals("$START&start=1", webView.url)
        assertTrue(shell.isVoicePageVisible)
    }

    @Test
    fun shellShowsSignedInOnlyOnAppPagesThatAreNotAccountPages() {
        launch()
        open(START)
        assertEquals(listOf("Voice", "Text", "Sign out"), shownTexts())
        // The login page, the http scheme and a foreign host each count as signed out, so the bar
        // hides.
        for (url in listOf("https://assistant.example/login?source=android", "http://assistant.example/demo", "https://other.example/")) {
            open(url)
            assertFalse(url, "Sign out" in shownTexts())
        }
    }

    @Test
    fun voiceControlsFollowThePageState() {
        launch()
        open(START)
        // Active, ready and unmuted gives Mute and End, retry adds Retry, and active hides Start;
        // the status text comes first.
        pageReturns("""{"available":true,"active":true,"ready":true,"muted":false,"retry":true,"status":"Listening"}""")
        assertEquals(listOf("Listening", "Mute", "End", "Retry"), shownTexts().drop(3))
        // No status is added because it is blank, and muted turns Mute into Unmute.
        pageReturns("""{"available":true,"active":true,"ready":true,"muted":true}""")
        assertEquals(listOf("Unmute", "End"), shownTexts().drop(3))
        pageReturns("""{"available":true}""")
        assertEquals(listOf("Start"), shownTexts().drop(3))
        // An unreadable reply leaves only the bar, as the default state shows no voice controls.
        pageReturns("{not json")
        assertEquals(listOf("Voice", "Text", "Sign out"), shownTexts())
    }

    @Test
    fun voiceControlSendsItsActionOnlyWhileTheVoicePageIsLoaded() {
        launch()
        open(START)
        pageReturns("""{"available":true}""")
        // The state poll is the last script; the click on the demo page must leave it unchanged.
        val poll = shadowOf(webView).lastEvaluatedJavascript
        webView.loadUrl("https://assistant.example/demo")
        click("Start")
        assertEquals(poll, shadowOf(webView).lastEvaluatedJavascript)
        webView.loadUrl(START)
        click("Start")
        // The action is sent as a CustomEvent on window carrying the action's wireValue.
        assertEquals(
            "window.dispatchEvent(new CustomEvent('raymond-native-action',{detail:{action:'start'}})); true;",
            shadowOf(webView).lastEvaluatedJavascript,
        )
    }

    @Test
    fun nativeChatStreamsAnswersWithTheWebViewSession() {
        // The cookie is set before launch, and the client takes its session from CookieManager, so
        // the native chat uses the WebView's session.
        CookieManager.getInstance().setCookie("https://assistant.example", "session=chat")
        launch()
        open(START)
        click("Text")
        sendMessage("Hello")
        // Index 2 picks Long and Expert on both spinners; the first send used the default, index
        // 1.
        views(shell).filterIsInstance<Spinner>().forEach { it.setSelection(2) }
        // Worked trace: the second request carries user Hello, the assistant answer and the new
        // message, 3 in all. The stub quotes the trimmed "And again" and lowercases nothing
        // itself, so the payload lowercases the labels; the screen still shows the untrimmed text.
        sendMessage("  And again ")
        assertTrue(
            "You: Hello\n\nRaymond: You said \"Hello\" (1 messages). A medium answer at the standard level.\n\n" +
                "You:   And again \n\nRaymond: You said \"And again\" (3 messages). A long answer at the expert level." in shownTexts(),
        )
    }

    @Test
    fun nativeChatWithoutSessionShowsTheSignInTextAndSendsNoBlankMessage() {
        launch()
        open(START)
        click("Text")
        sendMessage("   ")
        // A blank message adds nothing to the conversation, not even the "You:" line.
        assertFalse(shownTexts().any { it.startsWith("You:") })
        sendMessage("Hello")
        // With no session the stream fails; the empty reply is removed and the error view shows
        // the failure's message.
        assertTrue("Sign in to Raymond to start a text conversation." in shownTexts())
    }

    /** As in WebView, a cookie removal with a callback needs a Looper on the calling thread. */
    private class LooperCheckedCookieManager : RoboCookieManager() {
        override fun removeAllCookies(callback: ValueCallback<Boolean>?) {
            // Fails whenever a callback is passed on a thread without a Looper, such as a worker
            // thread, and then defers to the normal removal.
            check(callback == null || Looper.myLooper() != null) { "removeAllCookies with a callback needs a Looper" }
            super.removeAllCookies(callback)
        }
    }

    @Test
    fun signOutEndsTheSessionAndLoadsTheLoginPage() {
        // Written to the shadow's static field, so CookieManager.getInstance() returns this
        // instance both here and in the activity.
        ShadowCookieManager::class.java.getDeclaredField("cookieManager").apply { isAccessible = true }.set(null, LooperCheckedCookieManager())
        CookieManager.getInstance().setCookie("https://assistant.example", "session=leaving")
        launch()
        open(START)
        click("Text")
        click("Sign out")
        // The WebView shows a blank page at once; the login page loads only once the sign-out
        // request and cookie removal are done.
        assertEquals("about:blank", webView.url)
        waitFor { webView.url != "about:blank" }
        assertEquals("https://assistant.example/login?source=android&clientVersion=1.0.11-pilot&nativeShell=1", webView.url)
        assertTrue(shadowOf(webView).wasClearHistoryCalled())
        assertTrue(shell.isVoicePageVisible)
        assertNull(CookieManager.getInstance().getCookie("https://assistant.example"))
        // The same session cookie is set again: the 401 that follows shows that the stub ended the
        // session on sign-out, not only that the cookie was removed.
        CookieManager.getInstance().setCookie("https://assistant.example", "session=leaving")
        val error = assertThrows(NativeChatException::class.java) {
            NativeChatClient(CookieManager.getInstance()).stream(listOf(NativeChatMessage("user", "Hi")), "Short", "Casual") {}
        }
        assertEquals(401, error.httpStatus)
    }

    @Test
    fun pagesMoveBetweenVoiceTextAndFullTextChat() {
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("calraro://voice")))
        open("$START&start=1")
        click("Voice")
        // Voice on the voice page keeps the current URL, including start=1, with no reload.
        assertEquals("$START&start=1", webView.url)
        click("Text")
        assertFalse(shell.isWebViewVisible)
        // The WebView is blanked while the native text page shows.
        assertEquals("about:blank", webView.url)
        click("Full text chat")
        assertTrue(shell.isFullTextToolsVisible)
        assertEquals("https://assistant.example/demo?source=android&clientVersion=1.0.11-pilot&nativeShell=1", webView.url)
        // Back from the full-text tools returns to the native text page rather than going back in
        // the WebView.
        activity.onBackPressed()
        assertFalse(shell.isWebViewVisible)
        click("Voice")
        assertTrue(shell.isVoicePageVisible)
        // Returning to voice from the text page loads the plain start page without start=1.
        assertEquals(START, webView.url)
        shadowOf(webView).setCanGoBack(true)
        activity.onBackPressed()
        // Back on the voice page goes back in the WebView once when it can.
        assertEquals(1, shadowOf(webView).goBackInvocations)
    }

    /**
     * answer stays null until the activity decides; deny records an empty list, and grant records
     * the granted resources.
     */
    private class PageRequest(url: String, private val resources: Array<String> = arrayOf(RESOURCE_AUDIO_CAPTURE)) : PermissionRequest() {
        private val origin = Uri.parse(url)
        var answer: List<String>? = null
        override fun getOrigin() = origin
        override fun getResources() = resources
        override fun grant(resources: Array<String>) { answer = resources.toList() }
        override fun deny() { answer = emptyList() }
    }

    /** Answers the OS permission prompt as the system would. */
    private fun answerPermissionPrompt(result: Int) {
        // Robolectric records the runtime permission request as a started activity for result; the
        // prompt must ask for RECORD_AUDIO alone.
        val prompt = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(listOf(RECORD_AUDIO), prompt.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")?.toList())
        val answer = Intent(prompt).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(result))
        // The result reaches the activity as the system's reply to the permission request would.
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, answer)
    }

    @Test
    fun pageMicrophoneIsGrantedAudioOnlyForTheAppHostsAfterTheOsPermission() {
        launch()
        val first = PageRequest("https://assistant.example")
        val second = PageRequest("https://gcp-live.assistant.example")
        chrome.onPermissionRequest(first)
        chrome.onPermissionRequest(second)
        // While the first OS prompt is open, a second request is denied at once.
        assertEquals(emptyList<String>(), second.answer)
        answerPermissionPrompt(PackageManager.PERMISSION_DENIED)
        assertEquals(emptyList<String>(), first.answer)
        val third = PageRequest("https://assistant.example").also(chrome::onPermissionRequest)
        answerPermissionPrompt(PackageManager.PERMISSION_GRANTED)
        assertEquals(listOf(RESOURCE_AUDIO_CAPTURE), third.answer)
        // This request is still pending when a page loads, and the load denies it.
        val pending = PageRequest("https://assistant.example").also(chrome::onPermissionRequest)
        open(START)
        assertEquals(emptyList<String>(), pending.answer)

        // With the OS permission already granted, each request is answered at once without a
        // prompt.
        shadowOf(activity.application).grantPermissions(RECORD_AUDIO)
        val granted = listOf(RESOURCE_AUDIO_CAPTURE)
        for ((request, answer) in listOf(
            PageRequest("https://gcp-live.assistant.example:443") to granted,
            PageRequest("http://assistant.example") to emptyList(),
            PageRequest("https://assistant.example:8443") to emptyList(),
            PageRequest("https://other.example") to emptyList(),
            PageRequest("https://assistant.example", arrayOf(RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE)) to emptyList(),
        )) {
            chrome.onPermissionRequest(request)
            assertEquals(request.origin.toString(), answer, request.answer)
        }
    }

    private val chooserParams = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        // The test only checks that the picker is ACTION_OPEN_DOCUMENT; it never looks at this
        // empty intent.
        override fun createIntent() = Intent()
    }

    private fun openChooser(answers: MutableList<List<Uri>?>): Intent {
        // True means the activity takes the callback; each answer is recorded as a list, or as
        // null when none is given.
        assertTrue(chrome.onShowFileChooser(webView, { answers += it?.toList() }, chooserParams))
        return shadowOf(activity).nextStartedActivityForResult.intent
    }

    @Test
    fun fileChooserReturnsThePickedDocument() {
        launch()
        val answers = mutableListOf<List<Uri>?>()
        val picker = openChooser(answers)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        val document = Uri.parse("content://documents/notes.txt")
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(document))
        // This chooser is never answered: opening a newer one answers it with null.
        openChooser(answers)
        val newer = openChooser(answers)
        // A cancelled pick answers with an empty list, not null.
        shadowOf(activity).receiveResult(newer, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(listOf(document), null, emptyList()), answers)
    }

    @Test
    fun onlyTheAppUpdateIsDownloaded() {
        launch()
        val downloads = shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        val listener = shadowOf(webView).downloadListener
        listener.onDownloadStart("https://assistant.example/downloads/other.apk", "", "", null, 0)
        assertEquals(0, downloads.requestCount)
        // Only the update APK at this path is queued; another APK on the same host is ignored.
        listener.onDownloadStart("https://assistant.example/downloads/Assistant-Android-Pilot.apk", "", "", null, 0)
        assertEquals(1, downloads.requestCount)
        assertEquals("Download started. Open the download notification to install.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun linksStayOnTheAppHostOpenOutsideOrAreBlocked() {
        launch()
        fun overrides(url: String) = shadowOf(webView).webViewClient.shouldOverrideUrlLoading(
            webView,
            Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> Uri.parse(url) } as WebResourceRequest,
        )
        val application = shadowOf(activity.application)
        // False lets the WebView load app-host pages itself.
        assertFalse(overrides("https://assistant.example/demo"))
        // A javascript: URL is taken over and nothing is started, so it is blocked.
        assertTrue(overrides("javascript:alert(1)"))
        assertNull(application.nextStartedActivity)
        assertTrue(overrides("http://other.example/help"))
        // A foreign URL is taken over and handed to an activity carrying the same URI.
        assertEquals(Uri.parse("http://other.example/help"), application.nextStartedActivity.data)
    }

    @Test
    fun shellIsPaddedByTheBarsAndTheKeyboard() {
        launch()
        fun pad(keyboard: Int): List<Int> {
            ViewCompat.dispatchApplyWindowInsets(
                shell,
                WindowInsetsCompat.Builder()
                    .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48))
                    .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(30, 0, 0, 0))
                    .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, keyboard))
                    .build(),
            )
            return listOf(shell.paddingLeft, shell.paddingTop, shell.paddingRight, shell.paddingBottom)
        }
        // Left comes from the cutout (30) and top from the bars (24); bottom takes the larger of
        // bars and keyboard: 900 over 48, and 48 when the keyboard is 0.
        assertEquals(listOf(30, 24, 0, 900), pad(900))
        assertEquals(listOf(30, 24, 0, 48), pad(0))
    }

    @Test
    fun closingAnswersWhatIsPending() {
        launch()
        val answers = mutableListOf<List<Uri>?>()
        openChooser(answers)
        val microphone = PageRequest("https://assistant.example").also(chrome::onPermissionRequest)
        controller.destroy()
        // On destroy the open chooser is answered with null and the pending microphone request is
        // denied.
        assertEquals(listOf(null), answers)
        assertEquals(emptyList<String>(), microphone.answer)
    }
}
