/*
 * Hosts the app's web pages in one WebView placed inside a native shell view next to a native chat
 * screen, and connects navigation, microphone permission, file picking and downloads between them.
 * onCreate builds the views, sets the WebView's settings, installs the WebView and Chrome clients
 * and loads the start page. Two self-reposting Runnables then poll every 350 ms on the main
 * handler to keep the shell's signed-in flag and voice controls matched to the page. Page
 * microphone requests pass through voiceCapturePermission, which can ask for the OS permission and
 * gets the answer via audioPermission. onDestroy stops both polls and answers any pending
 * callbacks before destroying the WebView.
 */
package net.calraro.app

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

import kotlin.math.max

import org.json.JSONObject
import org.json.JSONTokener

private const val RAYMOND_HOST = "assistant.example"
private val ACCOUNT_PATHS = setOf(
    "/login", "/signup", "/forgot-password", "/reset-password"
)

fun isRaymondVoiceLaunch(intent: Intent?): Boolean {
    val uri = intent?.data ?: return false
    return intent.action == Intent.ACTION_VIEW
        && uri.scheme == "calraro"
        && uri.host == "voice"
        && (uri.path.isNullOrEmpty() || uri.path == "/")
}
fun isSignedInRaymondPage(url: String?): Boolean {
    // A null or unparseable URL gives false; account pages count as not signed in.
    val uri = runCatching { Uri.parse(url.orEmpty()) }.getOrNull() ?: return false
    return uri.scheme == "https" && uri.host == RAYMOND_HOST
        && uri.path !in ACCOUNT_PATHS
}
fun isRaymondVoicePage(url: String?): Boolean {
    val uri = runCatching { Uri.parse(url.orEmpty()) }.getOrNull() ?: return false
    return uri.scheme == "https" && uri.host == RAYMOND_HOST && uri.path == "/ask-assistant"
}

class MainActivity : AppCompatActivity() {
  private lateinit var appShell: RaymondAppShell
  private lateinit var nativeChatClient: NativeChatClient
  private lateinit var nativeChatScreen: NativeChatScreen
  private lateinit var webView: WebView
  /**
   * Each page microphone request is judged by the policy from its origin scheme, host, port and
   * requested resources; an allowed request is granted audio capture only, whatever else it asked
   * for.
   */
  private val voiceCapturePermission = VoiceCapturePermissionCoordinator<PermissionRequest>(
    isAllowed = { request ->
      VoiceCapturePermissionPolicy.allows(
        scheme = request.origin.scheme,
        host = request.origin.host,
        port = request.origin.port,
        resources = request.resources,
      )
    },
    grant = { request -> request.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) },
    deny = { request -> request.deny() },
  )
  /**
   * Pending page file-chooser callback, held from onShowFileChooser until documentPicker returns;
   * null when nothing is pending.
   */
  private var fileChooserCallback: ValueCallback<Array<Uri>>? = null
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Sets the shell's signed-in flag from the current URL every 350 ms. It stops re-posting once
   * the activity is finishing or destroyed, or if the views are not built yet.
   */
  private val shellAuthStateMonitor = object : Runnable {
    override fun run() {
      if (!::webView.isInitialized || !::appShell.isInitialized || isFinishing || isDestroyed) return
      appShell.setSignedIn(isSignedInRaymondPage(webView.url))
      mainHandler.postDelayed(this, 350)
    }
  }
  /**
   * While the voice page is shown on a signed-in page, reads the page's voice controls every 350
   * ms and passes them to the shell; otherwise passes a default NativeVoiceUiState.
   */
  private val nativeVoiceUiStateMonitor = object : Runnable {
    override fun run() {
      if (!::webView.isInitialized || !::appShell.isInitialized || isFinishing || isDestroyed) return
      if (appShell.isVoicePageVisible && isSignedInRaymondPage(webView.url)) {
        // Reads the voice controls' state from the page's data attributes.
        webView.evaluateJavascript("""(function(){
                    const entry = document.querySelector('[data-native-app-voice-entry="true"]');
                    const session = document.querySelector('[data-native-app-voice-session="true"]');
                    const status = document.querySelector('[data-native-app-voice-status]');
                    return JSON.stringify({
                        available: !!(entry || session),
                        active: !!session,
                        ready: session?.getAttribute('data-native-app-voice-ready') === 'true',
                        muted: session?.getAttribute('data-native-app-microphone-muted') === 'true',
                        retry: session?.getAttribute('data-native-app-voice-state') === 'error',
                        status: status?.textContent?.trim() || ''
                    });
                })()""") { raw ->
          val json = runCatching { JSONObject(JSONTokener(raw ?: "null").nextValue() as? String ?: return@runCatching null) }.getOrNull()
          // evaluateJavascript returns the script result JSON-encoded, so the stringified object
          // arrives as a quoted JSON string: JSONTokener unwraps that string first and JSONObject
          // parses it. A null result, a non-string value or malformed JSON all become null and
          // give the default state; status is capped at 180 characters.
          val state = if (json == null) NativeVoiceUiState() else NativeVoiceUiState(
            available = json.optBoolean("available"),
            active = json.optBoolean("active"),
            ready = json.optBoolean("ready"),
            muted = json.optBoolean("muted"),
            retry = json.optBoolean("retry"),
            status = json.optString("status").take(180),
          )
          // The script callback can arrive after the guard above ran, so it re-checks that the
          // activity is still alive before updating the shell.
          runOnUiThread {
            if (::appShell.isInitialized && !isFinishing && !isDestroyed) {
              appShell.updateNativeVoiceState(state)
            }
          }
        }
      } else {
        appShell.updateNativeVoiceState(NativeVoiceUiState())
      }
      // Reschedules on both branches; the chain ends only through the guard above or
      // removeCallbacks in onDestroy.
      mainHandler.postDelayed(this, 350)
    }
  }
  /**
   * Registered as a field, before the activity starts, as registerForActivityResult requires; the
   * OS answer is handed to the coordinator.
   */
  private val audioPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
    voiceCapturePermission.onNativePermissionResult(granted)
  }
  private val documentPicker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
    val callback = fileChooserCallback ?: return@registerForActivityResult
    callback.onReceiveValue(if (uri == null) emptyArray() else arrayOf(uri))
    fileChooserCallback = null
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Draws edge to edge; the insets listener below pads the shell instead.
    WindowCompat.setDecorFitsSystemWindows(window, false)
    webView = WebView(this).apply {
      setBackgroundColor(Color.rgb(15, 23, 42))
    }
    nativeChatClient = NativeChatClient(CookieManager.getInstance())
    // Both callbacks use appShell, which is assigned just below, so they rely on running only
    // after onCreate has finished.
    nativeChatScreen = NativeChatScreen(
      activity = this,
      client = nativeChatClient,
      onOpenVoice = {
        appShell.showVoicePage()
        loadRaymondPage(startUrl(), false)
      },
      onOpenFullTextChat = {
        appShell.showFullTextTools()
        webView.loadUrl(fullTextChatUrl())
      },
    )
    appShell = RaymondAppShell(
      activity = this,
      webView = webView,
      nativeChatView = nativeChatScreen,
      onOpenLegacyLogin = ::signOut,
      onOpenVoice = {
        ensureVoicePage()
      },
      onOpenTextChat = {
        webView.loadUrl("about:blank")
      },
      onVoiceAction = ::dispatchNativeVoiceAction,
    )
    // Pads the shell by system bars and cutout, with the bottom set to the larger of the bar and
    // keyboard insets; e.g. a 48 px bar with a 900 px keyboard pads 900. The insets are returned
    // unconsumed.
    ViewCompat.setOnApplyWindowInsetsListener(appShell) { _, windowInsets ->
      val bars = windowInsets.getInsets(
        WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout(),
      )
      val ime = windowInsets.getInsets(WindowInsetsCompat.Type.ime())
      appShell.setPadding(bars.left, bars.top, bars.right, max(bars.bottom, ime.bottom))
      windowInsets
    }
    setContentView(appShell)
    ViewCompat.requestApplyInsets(appShell)
    // false gives light bar icons, matching the dark background set on the WebView.
    WindowCompat.getInsetsController(window, webView).isAppearanceLightStatusBars = false
    WindowCompat.getInsetsController(window, webView).isAppearanceLightNavigationBars = false

    // Together with LOAD_NO_CACHE below, pages are always fetched from the network rather than a
    // stored copy.
    webView.clearCache(true)
    webView.settings.apply {
      javaScriptEnabled = true
      domStorageEnabled = true
      databaseEnabled = false
      allowFileAccess = false
      allowContentAccess = false
      mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
      mediaPlaybackRequiresUserGesture = true
      cacheMode = WebSettings.LOAD_NO_CACHE
      safeBrowsingEnabled = true
    }
    // Only the one https APK path on the app's own host is downloaded; every other download is
    // ignored. It is saved under a fixed name in the public Downloads folder, with the APK MIME
    // type used when the server sends none.
    webView.setDownloadListener { url, _, contentDisposition, mimeType, _ ->
      val uri = Uri.parse(url)
      val isApk = uri.scheme == "https" && uri.host == RAYMOND_HOST &&
        uri.path == "/downloads/Assistant-Android-Pilot.apk"
      if (!isApk) return@setDownloadListener
      val request = DownloadManager.Request(uri)
        .setTitle("Assistant Pilot update")
        .setDescription("Downloading the Android pilot app")
        .setMimeType(mimeType ?: "application/vnd.android.package-archive")
        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "Assistant-Android-Pilot.apk")
      val manager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
      manager.enqueue(request)
      Toast.makeText(this, "Download started. Open the download notification to install.", Toast.LENGTH_LONG).show()
    }
    WebView.setWebContentsDebuggingEnabled(false)
    webView.webViewClient = object : WebViewClient() {
      // Each new page load notifies the coordinator, shows signed-out until the monitor re-checks,
      // and restarts the auth monitor; removeCallbacks first keeps a single chain running.
      override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        voiceCapturePermission.onNavigation()
        appShell.setSignedIn(false)
        mainHandler.removeCallbacks(shellAuthStateMonitor)
        mainHandler.postDelayed(shellAuthStateMonitor, 350)
      }

      // https on the app's own host stays in the WebView; other http or https links go to an
      // external app, with a failed launch ignored; any other scheme is blocked.
      override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url
        if (url.scheme == "https" && url.host == RAYMOND_HOST) return false
        if (url.scheme == "https" || url.scheme == "http") {
          runCatching { startActivity(Intent(Intent.ACTION_VIEW, url)) }
        }
        return true
      }
    }
    webView.webChromeClient = object : WebChromeClient() {
      // Handled on the UI thread. When the coordinator returns true, the OS RECORD_AUDIO
      // permission is requested and its answer returns through audioPermission.
      override fun onPermissionRequest(request: PermissionRequest) {
        runOnUiThread {
          val nativeAudioAllowed = ContextCompat.checkSelfPermission(
            this@MainActivity,
            android.Manifest.permission.RECORD_AUDIO,
          ) == PackageManager.PERMISSION_GRANTED
          if (voiceCapturePermission.request(request, nativeAudioAllowed)) {
            audioPermission.launch(android.Manifest.permission.RECORD_AUDIO)
          }
        }
      }

      override fun onPermissionRequestCanceled(request: PermissionRequest) {
        runOnUiThread { voiceCapturePermission.onPermissionRequestCanceled(request) }
      }

      // Only one chooser can be pending: an earlier callback is answered with null before the new
      // one is stored. The accept types in fileChooserParams are ignored, so any document can be
      // picked; returning true tells WebView the request is taken.
      override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams,
      ): Boolean {
        fileChooserCallback?.onReceiveValue(null)
        fileChooserCallback = filePathCallback
        documentPicker.launch(arrayOf("*/*"))
        return true
      }
    }

    // A voice launch adds start=1 to the start URL; voice-state polling starts here.
    loadRaymondPage(startUrl(), isRaymondVoiceLaunch(intent))
    mainHandler.post(nativeVoiceUiStateMonitor)
  }

  private fun dispatchNativeVoiceAction(action: NativeVoiceAction) {
    // Sends only while the voice page is loaded; the action's wireValue is placed inside a
    // single-quoted string in a CustomEvent dispatched on window.
    if (!::webView.isInitialized || !isRaymondVoicePage(webView.url)) return
    webView.evaluateJavascript(
      "window.dispatchEvent(new CustomEvent('raymond-native-action',{detail:{action:'${action.wireValue}'}})); true;",
      null,
    )
  }

  /**
   * renderer=gpu here is what ensureVoicePage checks to recognise the voice page; source and
   * clientVersion come from string resources.
   */
  private fun startUrl(): String =
    Uri.Builder()
      .scheme("https")
      .authority(RAYMOND_HOST)
      .path("/ask-assistant")
      .appendQueryParameter("renderer", "gpu")
      .appendQueryParameter("source", getString(R.string.client_source))
      .appendQueryParameter("clientVersion", getString(R.string.client_version))
      .appendQueryParameter("nativeShell", "1")
      .build()
      .toString()

  private fun fullTextChatUrl(): String =
    Uri.Builder()
      .scheme("https")
      .authority(RAYMOND_HOST)
      .path("/demo")
      .appendQueryParameter("source", getString(R.string.client_source))
      .appendQueryParameter("clientVersion", getString(R.string.client_version))
      .appendQueryParameter("nativeShell", "1")
      .build()
      .toString()

  private fun loginUrl(): String =
    Uri.Builder()
      .scheme("https")
      .authority(RAYMOND_HOST)
      .path("/login")
      .appendQueryParameter("source", getString(R.string.client_source))
      .appendQueryParameter("clientVersion", getString(R.string.client_version))
      .appendQueryParameter("nativeShell", "1")
      .build()
      .toString()

  private fun loadRaymondPage(baseUrl: String, startVoice: Boolean) {
    // appendQueryParameter adds at the end, e.g. ...&nativeShell=1 becomes
    // ...&nativeShell=1&start=1.
    val url = if (startVoice) {
      Uri.parse(baseUrl).buildUpon().appendQueryParameter("start", "1").build().toString()
    } else {
      baseUrl
    }
    webView.loadUrl(url)
  }

  private fun ensureVoicePage() {
    // A null URL parses as empty and always triggers a reload; a voice page already loaded with
    // renderer=gpu is left as it is.
    val current = Uri.parse(webView.url ?: "")
    if (current.host != RAYMOND_HOST || current.path != "/ask-assistant" || current.getQueryParameter("renderer") != "gpu") {
      loadRaymondPage(startUrl(), false)
    }
  }

  /**
   * Blanks the WebView at once, then on a background thread signs the native client out (errors
   * ignored); back on the UI thread, whose Looper the removal callback needs, it removes and
   * flushes all cookies and only after that loads the login page, so it loads with cookies already
   * gone; history is cleared so back cannot reach earlier pages.
   */
  private fun signOut() {
    appShell.setSignedIn(false)
    webView.loadUrl("about:blank")
    Thread {
      runCatching { nativeChatClient.signOut() }
      runOnUiThread {
        CookieManager.getInstance().removeAllCookies {
          CookieManager.getInstance().flush()
          webView.clearHistory()
          webView.loadUrl(loginUrl())
          appShell.showVoicePage()
        }
      }
    }.start()
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // setIntent keeps getIntent on the newest launch; an intent arriving before the WebView exists
    // is only stored.
    setIntent(intent)
    if (!::webView.isInitialized) return
    appShell.showVoicePage()
    loadRaymondPage(startUrl(), isRaymondVoiceLaunch(intent))
  }

  override fun onBackPressed() {
    // Back first leaves the full-text tools for the native text page, then walks WebView history
    // while the WebView is shown, and otherwise falls to the default.
    if (::appShell.isInitialized && appShell.isFullTextToolsVisible) {
      appShell.showNativeTextPage()
      return
    }
    if (::webView.isInitialized && appShell.isWebViewVisible && webView.canGoBack()) {
      webView.goBack()
    } else {
      super.onBackPressed()
    }
  }

  override fun onDestroy() {
    // Both polls are removed before the WebView is destroyed, since each reads webView when it
    // runs; a pending file chooser is answered with null.
    mainHandler.removeCallbacks(shellAuthStateMonitor)
    mainHandler.removeCallbacks(nativeVoiceUiStateMonitor)
    voiceCapturePermission.onNavigation()
    fileChooserCallback?.onReceiveValue(null)
    fileChooserCallback = null
    if (::nativeChatScreen.isInitialized) nativeChatScreen.shutdown()
    webView.destroy()
    super.onDestroy()
  }
}
