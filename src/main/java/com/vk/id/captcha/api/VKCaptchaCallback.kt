package com.vk.id.captcha.api

import com.vk.id.captcha.api.data.VKCaptchaResult

/**
 * Hears the one outcome of an openCaptcha call. A fun interface, so Java callers pass a plain
 * lambda that returns nothing.
 */
fun interface VKCaptchaCallback {
    fun onResult(result: VKCaptchaResult)
}
