/*
 * Decides whether a page origin and its requested resources qualify for voice capture.
 */
package net.calraro.app

import android.webkit.PermissionRequest

internal object VoiceCapturePermissionPolicy {
    private val trustedHosts = setOf("assistant.example", "gcp-live.assistant.example")

    /**
     * Requires https, a listed host, port -1 or 443, and a non-empty resource list holding only
     * audio capture.
     */
    fun allows(scheme: String?, host: String?, port: Int, resources: Array<String>): Boolean =
        scheme == "https" &&
            host in trustedHosts &&
            (port == -1 || port == 443) &&
            resources.isNotEmpty() &&
            resources.all { it == PermissionRequest.RESOURCE_AUDIO_CAPTURE }
}
