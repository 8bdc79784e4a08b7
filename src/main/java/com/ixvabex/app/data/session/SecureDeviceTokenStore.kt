/*
 * Stores one push token per user id under a prefixed key. Every write and removal is committed
 * synchronously before the method returns.
 */
package com.ixvabex.app.data.session

import android.content.Context

/**
 * The push token registered for each user on this device, so sign-out can unregister it.
 */
class SecureDeviceTokenStore(context: Context) {
    private val prefs = context.getSharedPreferences("ixvabex_device_tokens", Context.MODE_PRIVATE)

    fun save(userId: String, token: String) {
        prefs.edit().putString(key(userId), token).commit()
    }

    fun read(userId: String): String? = prefs.getString(key(userId), null)

    fun clear(userId: String) {
        prefs.edit().remove(key(userId)).commit()
    }

    /**
     * Example: the user id abc is stored under the key device_token_abc.
     */
    private fun key(userId: String) = "device_token_$userId"
}
