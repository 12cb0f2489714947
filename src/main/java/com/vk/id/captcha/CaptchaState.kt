package com.vk.id.captcha

import com.vk.id.captcha.api.data.VKCaptchaError

/**
 * Состояние решения капчи
 */
sealed class CaptchaState {
    /**
     * Изначальное состояние (холостое)
     */
    object Idle : CaptchaState()
    /**
     * Процесс решения капчи обрабатывается
     */
    object Loading : CaptchaState()
    /**
     * Капча пройдена успешно
     *
     * @property token токен-результат прохода капчи
     * @property domain домен, на котором пользователь проходил капчу
     */
    class Succeeded(val token: String, val domain: String?) : CaptchaState()
    /**
     * Капча не пройдена
     *
     * @property error ошибка, полученная при решении капчи
     * @property message сообщение ошибки
     */
    class Failed(val error: VKCaptchaError, val message: String?) : CaptchaState()
}
