/*
 * Keeps string values by key in a concurrent map, and storing under an existing key replaces its
 * value.
 */
package com.vk.id.captcha.store

import java.util.concurrent.ConcurrentHashMap

internal class TokenStore {
    private val entries = ConcurrentHashMap<String, String>()

    fun store(key: String, value: String) {
        entries[key] = value
    }
}
