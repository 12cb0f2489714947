/*
 * Failure kinds of the captcha flow, each with an optional message and cause; only Cancelled
 * supplies its own fixed message.
 */
package com.vk.id.captcha.api.data

sealed class VKCaptchaError(val message: String?, val error: Throwable?) {
    class Cancelled : VKCaptchaError("You've cancelled the captcha flow", null)

    class NetworkError(
        message: String,
        error: Throwable? = null
    ) : VKCaptchaError(message = message, error = error)

    class WebviewIsUpdatingError(message: String, error: Throwable?) : VKCaptchaError(message, error)
}
