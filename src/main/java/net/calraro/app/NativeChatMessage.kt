/*
 * Holds one chat turn; NativeChatPayload keeps only user and assistant roles.
 */
package net.calraro.app

data class NativeChatMessage(val role: String, val content: String)
