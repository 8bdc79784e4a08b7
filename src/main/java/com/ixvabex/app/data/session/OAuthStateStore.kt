/*
 * Issues a random OAuth state before the authorize request and checks it when the redirect comes
 * back. Only one state is pending at a time, because create overwrites the previous one.
 */
package com.ixvabex.app.data.session

import android.content.Context
import android.util.Base64
import java.security.SecureRandom

/**
 * The state sent with the OAuth authorize request, kept until the callback proves it came back:
 * a callback whose state was not issued here is not ours and is ignored.
 */
class OAuthStateStore(context: Context) {
    private val prefs = context.getSharedPreferences("ixvabex_oauth_state", Context.MODE_PRIVATE)

    fun create(): String {
        // The 32 random bytes become a 43-character URL-safe string with no padding and no line
        // breaks, usable as a query parameter.
        val bytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val state = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        // commit writes before returning, so the state is stored before it is sent out.
        prefs.edit().putString(KEY_STATE, state).commit()
        return state
    }

    /**
     * True once for the issued state, which is then forgotten so a replayed callback fails; a wrong
     * state leaves the issued one waiting for its own callback.
     */
    fun consume(state: String?): Boolean {
        val issued = prefs.getString(KEY_STATE, null) ?: return false
        // A mismatch returns false without touching the stored state.
        if (state == null || state != issued) return false
        prefs.edit().remove(KEY_STATE).commit()
        return true
    }

    private companion object {
        const val KEY_STATE = "pending_state"
    }
}
