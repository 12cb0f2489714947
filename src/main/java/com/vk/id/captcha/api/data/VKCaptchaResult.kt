/*
 * Outcome of a captcha attempt: a token or an error, each with an optional domain.
 */
package com.vk.id.captcha.api.data

sealed class VKCaptchaResult {
    class Success(val token: String, val domain: String?) : VKCaptchaResult()
    class Error(val error: VKCaptchaError, val domain: String?) : VKCaptchaResult()
}
