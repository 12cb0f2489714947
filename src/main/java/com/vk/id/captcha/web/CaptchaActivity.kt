package com.vk.id.captcha.web

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import com.vk.id.captcha.CaptchaState
import com.vk.id.captcha.api.VKCaptcha
import com.vk.id.captcha.di.CaptchaComponent
import com.vk.id.captcha.web.nointernet.NoInternetDialog

/**
 * Holds the captcha page. Leaving it in any way but through a result (back, the task being
 * closed) counts as giving up the captcha.
 */
internal class CaptchaActivity : Activity() {

    companion object {
        const val EXTRA_URL = "com.vk.id.captcha.url"
        const val EXTRA_DOMAIN = "com.vk.id.captcha.domain"
        const val EXTRA_ATTEMPT = "com.vk.id.captcha.attempt"
        private const val NO_INTERNET_TAG = "vk_captcha_no_internet"
    }

    private var attempt = 0
    private var webView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CaptchaComponent.initialize(applicationContext)
        attempt = intent.getIntExtra(EXTRA_ATTEMPT, 0)
        val url = intent.getStringExtra(EXTRA_URL)
        // Started again by the system after the captcha was over (or the process was restarted).
        if (url == null || !VKCaptcha.isOpen(attempt)) {
            finish()
            return
        }
        val domain = intent.getStringExtra(EXTRA_DOMAIN) ?: ""
        webView = CaptchaComponent.component.webViewHandler.createWebView(this, url, domain, attempt)
        webView?.let { setContentView(it) }
    }

    @Deprecated("Kept for API levels before the back dispatcher")
    override fun onBackPressed() {
        val view = webView
        if (view != null && view.canGoBack()) {
            view.goBack()
            return
        }
        @Suppress("DEPRECATION")
        super.onBackPressed()
    }

    /**
     * Offers a retry when the page could not be loaded.
     */
    fun showNoInternet() {
        if (isFinishing || isDestroyed)
            return
        NoInternetDialog().show(fragmentManager, NO_INTERNET_TAG)
    }

    override fun onDestroy() {
        if (isFinishing)
            VKCaptcha.closeCaptcha(attempt, CaptchaState.Idle)
        webView?.destroy()
        webView = null
        super.onDestroy()
    }
}
