package net.calraro.app

/**
 * The voice page's state as the shell's native controls show it; the defaults show no controls.
 */
data class NativeVoiceUiState(
    val available: Boolean = false,
    val active: Boolean = false,
    val ready: Boolean = false,
    val muted: Boolean = false,
    val retry: Boolean = false,
    val status: String = "",
)
