/*
 * Keeps per-user notification toggles in one private SharedPreferences file, with each key made of
 * the user id, a colon and the type, so that clearUser can drop one user's entries by prefix.
 */
package com.ixvabex.app.notifications

import android.content.Context

/**
 * The local copy of each user's notification toggles ("match", "message", "interest"); a type
 * never set counts as enabled, as on the server.
 */
class NotificationPreferences(context: Context) {
    private val prefs = context.getSharedPreferences("ixvabex_notification_preferences", Context.MODE_PRIVATE)

    fun isEnabled(type: String, userId: String?): Boolean = prefs.getBoolean(key(type, userId), true)

    fun setEnabled(type: String, enabled: Boolean, userId: String?) {
        prefs.edit().putBoolean(key(type, userId), enabled).apply()
    }

    fun clearUser(userId: String) {
        val prefix = prefix(userId)
        val editor = prefs.edit()
        // All removals go through one editor and one apply. The colon keeps ids apart: "u1:"
        // matches "u1:match" but not "u10:match".
        prefs.all.keys.filter { it.startsWith(prefix) }.forEach(editor::remove)
        editor.apply()
    }

    // Without a signed-in user the toggles are kept under a shared key.
    private fun prefix(userId: String?) = "${userId ?: "anonymous"}:"

    private fun key(type: String, userId: String?) = prefix(userId) + type
}
