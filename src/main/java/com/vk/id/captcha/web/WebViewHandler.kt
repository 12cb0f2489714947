package com.vk.id.captcha.web

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.vk.id.captcha.CaptchaState
import com.vk.id.captcha.api.VKCaptcha
import com.vk.id.captcha.api.data.VKCaptchaError
import com.vk.id.captcha.di.CaptchaComponent

/**
 * Shows the captcha page in CaptchaActivity and turns what the page does into a captcha result.
 * The page hands over its token either by calling CaptchaBridge.success(token) from its script or
 * by navigating to any address that carries a success_token parameter; CaptchaBridge.close()
 * gives up.
 */
internal class WebViewHandler(private val context: Context) {

    /**
     * Starts the activity from the application context, so it needs a task of its own.
     */
    fun open(url: String, domain: String, attempt: Int) {
        val intent = Intent(context, CaptchaActivity::class.java)
            .putExtra(CaptchaActivity.EXTRA_URL, url)
            .putExtra(CaptchaActivity.EXTRA_DOMAIN, domain)
            .putExtra(CaptchaActivity.EXTRA_ATTEMPT, attempt)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /**
     * Builds the page's WebView and starts loading it. Returns null when no WebView can be made
     * (the system WebView is missing or being updated); the captcha has then failed.
     */
    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    fun createWebView(activity: CaptchaActivity, url: String, domain: String, attempt: Int): WebView? {
        val webView = try {
            WebView(activity)
        } catch (e: Throwable) {
            finish(activity, attempt, CaptchaState.Failed(VKCaptchaError.WebviewIsUpdatingError(e.message ?: "WebView is not available", e), e.message))
            return null
        }
        val settings = CaptchaComponent.component.settings
        if (settings.darkTheme)
            webView.setBackgroundColor(Color.BLACK)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        val client = Client(activity, attempt, Uri.parse(url).host)
        webView.webViewClient = client
        webView.addJavascriptInterface(Bridge(activity, attempt, client), "CaptchaBridge")
        val headers = mapOf(
            "Accept-Language" to settings.languageTag,
            "Referer" to domain,
        )
        webView.loadUrl(url, headers)
        return webView
    }

    private fun finish(activity: CaptchaActivity, attempt: Int, state: CaptchaState) {
        // Only the live attempt may answer; a page left over from before a retry is ignored.
        VKCaptcha.closeCaptcha(attempt, state)
        activity.runOnUiThread { activity.finish() }
    }

    private inner class Client(
        private val activity: CaptchaActivity,
        private val attempt: Int,
        startHost: String?,
    ) : WebViewClient() {
        // The host of the page shown, reported as the captcha's domain. Read by the script
        // bridge, which runs on another thread.
        @Volatile
        var pageHost: String? = startHost

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            pageHost = Uri.parse(url).host
        }

        @Deprecated("Still the one call that all API levels make")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            val uri = Uri.parse(url)
            val token = if (uri.isHierarchical) uri.getQueryParameter("success_token") else null
            if (token.isNullOrEmpty())
                return false
            finish(activity, attempt, CaptchaState.Succeeded(token, uri.host ?: pageHost))
            return true
        }

        // Called for the main page only, on every API level: the page could not be reached.
        @Deprecated("Still the one call that all API levels make")
        override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
            if (VKCaptcha.isOpen(attempt))
                activity.showNoInternet()
        }

        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
            if (!request.isForMainFrame || errorResponse.statusCode < 400)
                return
            val message = "HTTP ${errorResponse.statusCode} ${errorResponse.reasonPhrase ?: ""}".trim()
            finish(activity, attempt, CaptchaState.Failed(VKCaptchaError.NetworkError(message), message))
        }
    }

    private inner class Bridge(
        private val activity: CaptchaActivity,
        private val attempt: Int,
        private val client: Client,
    ) {
        @JavascriptInterface
        fun success(token: String?) {
            if (token.isNullOrEmpty())
                return
            finish(activity, attempt, CaptchaState.Succeeded(token, client.pageHost))
        }

        @JavascriptInterface
        fun close() {
            finish(activity, attempt, CaptchaState.Idle)
        }
    }
}
