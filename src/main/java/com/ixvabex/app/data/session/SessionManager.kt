/*
 * Holds the current UserSession as a StateFlow for the UI and mirrors every open and close into a
 * SecureSessionStore once initialize has supplied one. Before initialize runs, open and close
 * change only memory.
 */
package com.ixvabex.app.data.session

import android.content.Context
import com.ixvabex.app.core.model.UserSession
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The one in-memory session of the app. Restoring the stored session is left to AuthViewModel;
 * every session opened here is also written to SecureSessionStore, so a token refreshed by
 * SupabaseTokenAuthenticator on OkHttp's thread survives a relaunch (the old refresh token is
 * spent once it has been used).
 */
object SessionManager {
    private val _state = MutableStateFlow<UserSession?>(null)
    val state: StateFlow<UserSession?> = _state.asStateFlow()

    val current: UserSession?
        get() = _state.value

    /**
     * Volatile, so a store set by initialize on one thread is visible to open or close running on
     * another.
     */
    @Volatile
    private var store: SecureSessionStore? = null

    fun initialize(context: Context) {
        store = SecureSessionStore(context.applicationContext)
    }

    fun open(session: UserSession) {
        store?.save(session)
        _state.value = session
    }

    fun close() {
        store?.clear()
        _state.value = null
    }
}
