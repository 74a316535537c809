package net.calraro.app

/** A native voice control; wireValue is the action sent to the voice page. */
enum class NativeVoiceAction(val wireValue: String) {
    START("start"),
    MUTE("mute"),
    UNMUTE("unmute"),
    END("end"),
    RETRY("retry"),
}
