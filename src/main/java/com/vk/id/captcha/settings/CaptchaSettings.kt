package com.vk.id.captcha.settings

/**
 * What the captcha page is shown with: the user's language, asked for in Accept-Language, and
 * whether the device is in night mode, so the page area is not lit white while it loads.
 */
internal class CaptchaSettings(
    val languageTag: String,
    val darkTheme: Boolean,
)
