/*
 * Saves the session fields as strings, reads them back into a UserSession, and clears them. Writes
 * use commit, so they are on disk when the call returns.
 */
package com.ixvabex.app.data.session

import android.content.Context
import com.ixvabex.app.core.model.UserSession

/**
 * The signed-in session kept across launches, in the app's private preferences.
 */
class SecureSessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("ixvabex_session", Context.MODE_PRIVATE)

    fun save(session: UserSession) {
        // putString with a null value is treated as removing that key, so a null email or refresh
        // token is read back as null.
        prefs.edit()
            .putString(KEY_ACCESS_TOKEN, session.accessToken)
            .putString(KEY_USER_ID, session.userId)
            .putString(KEY_EMAIL, session.email)
            .putString(KEY_REFRESH_TOKEN, session.refreshToken)
            .commit()
    }

    /**
     * Null unless both the access token and the user id were stored.
     */
    fun read(): UserSession? {
        // The email and refresh token may be absent; only these two values decide whether a
        // session exists.
        val accessToken = prefs.getString(KEY_ACCESS_TOKEN, null) ?: return null
        val userId = prefs.getString(KEY_USER_ID, null) ?: return null
        return UserSession(
            accessToken = accessToken,
            userId = userId,
            email = prefs.getString(KEY_EMAIL, null),
            refreshToken = prefs.getString(KEY_REFRESH_TOKEN, null)
        )
    }

    /**
     * Removes every key in this preferences file, not only the four keys written here.
     */
    fun clear() {
        prefs.edit().clear().commit()
    }

    private companion object {
        const val KEY_ACCESS_TOKEN = "access_token"
        const val KEY_USER_ID = "user_id"
        const val KEY_EMAIL = "email"
        const val KEY_REFRESH_TOKEN = "refresh_token"
    }
}
