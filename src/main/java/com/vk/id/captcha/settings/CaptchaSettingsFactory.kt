package com.vk.id.captcha.settings

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

internal object CaptchaSettingsFactory {
    fun create(context: Context): CaptchaSettings {
        val night = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return CaptchaSettings(
            languageTag = Locale.getDefault().toLanguageTag(),
            darkTheme = night == Configuration.UI_MODE_NIGHT_YES,
        )
    }
}
