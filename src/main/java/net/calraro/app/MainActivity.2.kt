package net.calraro.app

import android.content.Intent
import android.net.Uri

private const val RAYMOND_HOST = "app.example"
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
    return uri.scheme == "https" && uri.host == RAYMOND_HOST && uri.path == "/askraymond"
}
