/*
 * Routes each voice-capture request through isAllowed, grants it at once when native permission is
 * already held, and otherwise parks it as the single pending request while one native prompt runs.
 * The prompt result, cancellation or navigation clears the pending request.
 */
package net.calraro.app

internal class VoiceCapturePermissionCoordinator<Request : Any>(
    private val isAllowed: (Request) -> Boolean,
    private val grant: (Request) -> Unit,
    private val deny: (Request) -> Unit
) {
    private var pendingRequest: Request? = null
    private var nativePromptInFlight = false

    // Returns true when the caller has to show the native permission prompt.
    fun request(request: Request, nativePermissionGranted: Boolean): Boolean {
        if (!isAllowed(request)) {
            deny(request)
            return false
        }
        if (nativePermissionGranted) {
            grant(request)
            return false
        }
        // While a prompt is in flight, further requests are denied, not queued.
        if (nativePromptInFlight) {
            deny(request)
            return false
        }

        pendingRequest = request
        nativePromptInFlight = true
        return true
    }

    fun onNativePermissionResult(granted: Boolean) {
        nativePromptInFlight = false
        val request = pendingRequest ?: return
        pendingRequest = null
        // Grants only when the user granted and the request still passes isAllowed.
        if (granted && isAllowed(request)) grant(request) else deny(request)
    }

    fun onPermissionRequestCanceled(request: Request) {
        if (pendingRequest === request) pendingRequest = null
    }

    fun onNavigation() {
        pendingRequest?.let(deny)
        pendingRequest = null
    }
}
