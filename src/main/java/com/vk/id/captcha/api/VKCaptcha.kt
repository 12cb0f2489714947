package com.vk.id.captcha.api

import android.app.Application
import com.vk.id.captcha.CaptchaState
import com.vk.id.captcha.api.data.VKCaptchaError
import com.vk.id.captcha.api.data.VKCaptchaResult
import com.vk.id.captcha.di.CaptchaComponent
import com.vk.id.captcha.store.TokenStore
import java.util.LinkedList

/**
 * Opens the captcha page that the server named with its error and reports the token that solving
 * it gives. One captcha is shown at a time; a request made meanwhile waits for its turn.
 */
object VKCaptcha {

    private class Request(
        val domain: String,
        val redirectUri: String,
        val callback: VKCaptchaCallback,
    ) {
        // Which showing of the page is the live one; a retry shows it again under a new number.
        var attempt = 0
    }

    private val lock = Any()
    private val waiting = LinkedList<Request>()
    private var current: Request? = null
    private var state: CaptchaState = CaptchaState.Idle
    private var attempts = 0
    private val tokenStore = TokenStore()

    /**
     * Returns at once; the callback hears Success with the token, or Error, on a worker thread.
     * domain is the site asking for the captcha, sent to the page as its referrer.
     */
    fun openCaptcha(domain: String, redirectUri: String, callback: VKCaptchaCallback) {
        ensureComponent()
        val request = Request(domain, redirectUri, callback)
        synchronized(lock) {
            if (current != null) {
                waiting.add(request)
                return
            }
            current = request
            state = CaptchaState.Loading
        }
        show(request)
    }

    /**
     * Moves the open captcha to its next state: Loading shows the page again (retry), Idle means
     * the user closed it, Succeeded and Failed end it with a result.
     */
    internal fun closeCaptcha(newState: CaptchaState) = close(null, newState)

    /**
     * The same for the page of one attempt: nothing happens unless that page is still the live
     * one, checked together with the closing so that two pages cannot both answer.
     */
    internal fun closeCaptcha(attempt: Int, newState: CaptchaState) = close(attempt, newState)

    private fun close(attempt: Int?, newState: CaptchaState) {
        val request: Request
        synchronized(lock) {
            // A second close of the same captcha (dismiss after cancel, a late page call) finds
            // nothing open.
            request = current ?: return
            if (attempt != null && (request.attempt != attempt || state !is CaptchaState.Loading))
                return
            state = newState
        }
        val result = when (newState) {
            is CaptchaState.Loading -> {
                show(request)
                return
            }
            is CaptchaState.Idle -> VKCaptchaResult.Error(VKCaptchaError.Cancelled(), request.domain)
            is CaptchaState.Succeeded -> {
                tokenStore.store(request.redirectUri, newState.token)
                VKCaptchaResult.Success(newState.token, newState.domain)
            }
            is CaptchaState.Failed -> VKCaptchaResult.Error(newState.error, request.domain)
        }
        val next: Request?
        synchronized(lock) {
            next = waiting.poll()
            current = next
            state = if (next != null) CaptchaState.Loading else CaptchaState.Idle
        }
        val component = CaptchaComponent.component
        component.executor.execute { request.callback.onResult(result) }
        if (next != null)
            show(next)
    }

    /**
     * Whether the captcha page for this attempt is still the one waiting for an answer.
     */
    internal fun isOpen(attempt: Int): Boolean = synchronized(lock) {
        current?.attempt == attempt && state is CaptchaState.Loading
    }

    private fun show(request: Request) {
        // Numbered here, before the page of the previous attempt can report its own closing.
        val attempt = synchronized(lock) {
            request.attempt = ++attempts
            request.attempt
        }
        val component = CaptchaComponent.component
        component.mainHandler.post { component.webViewHandler.open(request.redirectUri, request.domain, attempt) }
    }

    /**
     * The callers pass no context, so the component is built on the first call from the running
     * application.
     */
    private fun ensureComponent() {
        CaptchaComponent.initialize(currentApplication())
    }

    private fun currentApplication(): Application {
        val activityThread = Class.forName("android.app.ActivityThread")
        return activityThread.getMethod("currentApplication").invoke(null) as Application
    }
}
