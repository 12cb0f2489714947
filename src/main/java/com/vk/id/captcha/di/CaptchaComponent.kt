/*
 * Holds captcha dependencies for the whole process: initialize creates one instance, and component
 * reads it but throws until then. Settings, the web view handler and the executor are built lazily
 * from the stored context on first access. The main-thread handler is built together with the
 * instance.
 */
package com.vk.id.captcha.di

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.vk.id.captcha.settings.CaptchaSettings
import com.vk.id.captcha.settings.CaptchaSettingsFactory
import com.vk.id.captcha.web.WebViewHandler
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

internal class CaptchaComponent(private val context: Context) {

    companion object {
        @Volatile
        private var instance: CaptchaComponent? = null

        /**
         * Проверка DI фреймворка на инициализацию
         */
        val component: CaptchaComponent
            get() = instance ?: error("DI is not initialized!")

        /**
         * Инициализация DI фреймворка SDK
         */
        fun initialize(context: Context) {
            // The unlocked check avoids taking the lock once the instance exists. The second check
            // inside the lock stops two racing threads from each creating one. Later calls with
            // another context are ignored.
            if (instance == null) {
                synchronized(CaptchaComponent::class.java) {
                    if (instance == null) {
                        instance = CaptchaComponent(context)
                    }
                }
            }
        }
    }

    val settings: CaptchaSettings by lazy { CaptchaSettingsFactory.create(context) }

    val webViewHandler: WebViewHandler by lazy { WebViewHandler(context) }

    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The core size is never below three: 2 processors give 3, and 8 processors give 8.
     */
    private val poolSize = Math.max(3, Runtime.getRuntime().availableProcessors())

    val executor by lazy {
        // SynchronousQueue holds no tasks, so a task that arrives while all of up to twice
        // poolSize threads (16 for 8 processors) are busy is rejected by the default policy.
        // Threads above the core count end after 10 idle seconds.
        ThreadPoolExecutor(
            poolSize,
            poolSize shl 1,
            10,
            TimeUnit.SECONDS,
            SynchronousQueue()
        )
    }

    private var isInitialized = false

    fun isInitialized(): Boolean = isInitialized

    /**
     * Устанавливает флаг isInitialized (всегда в true)
     */
    fun setInitialized(value: Boolean) {
        isInitialized = true
    }
}
