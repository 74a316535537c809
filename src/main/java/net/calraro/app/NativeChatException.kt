/*
 * Carries the HTTP status and picks a user-facing message: 401 and 403 ask to sign in, and 429
 * reports the account limit.
 */
package net.calraro.app

class NativeChatException(val httpStatus: Int) : Exception(
    when (httpStatus) {
        401, 403 -> "Sign in to Raymond to start a text conversation."
        429 -> "Raymond is at the current account limit. Please try again later."
        else -> "Raymond could not answer right now. Please try again."
    }
)
