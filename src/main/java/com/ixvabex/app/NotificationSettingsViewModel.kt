/*
 * Keeps the three notification toggles in a state flow, seeded from on-device preferences and
 * reconciled with the server. load() looks up the caller's profile id, fetches that profile's
 * stored preferences and copies them into both local storage and the state. Each setter writes
 * locally and to the state at once, then sends all three current toggles to the server in the
 * background. Local storage is keyed by a type string plus the session's user id, read from
 * SessionManager on each call.
 */
package com.ixvabex.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixvabex.app.data.remote.SupabaseApiFactory
import com.ixvabex.app.data.remote.UpsertNotificationPreferencesRequest
import com.ixvabex.app.data.session.SessionManager
import com.ixvabex.app.notifications.NotificationPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class NotificationSettingsViewModel(
    application: Application
) : AndroidViewModel(application) {
    /**
     * May be null, as checked in load() and updateLocalAndRemote(); when it is, changes stay in
     * local storage and the state only.
     */
    private val api = SupabaseApiFactory.create()
    private val local = NotificationPreferences(application)
    /**
     * Toggles start from local storage while isLoading keeps its default of true until load()
     * finishes.
     */
    private val _state = MutableStateFlow(
        NotificationSettingsUiState(
            matchesEnabled = local.isEnabled("match", SessionManager.current?.userId),
            messagesEnabled = local.isEnabled("message", SessionManager.current?.userId),
            interestsEnabled = local.isEnabled("interest", SessionManager.current?.userId)
        )
    )

    val state: StateFlow<NotificationSettingsUiState> = _state.asStateFlow()

    fun load() = viewModelScope.launch {
        val session = SessionManager.current
        // Without a client or a signed-in session, load() only clears the loading flag and keeps
        // the locally seeded toggles.
        if (api == null || session == null) {
            _state.update { it.copy(isLoading = false) }
            return@launch
        }

        runCatching {
            val userAuthorization = "Bearer ${session.accessToken}"
            // Preferences are looked up by profile id, not user id, so the profile row is fetched
            // first; having none throws, which ends in onFailure below.
            val profileId = api.fetchOwnProfile(userAuthorization, "eq.${session.userId}").firstOrNull()?.id
                ?: error("Completa tu perfil para guardar las preferencias.")
            api.fetchNotificationPreferences(userAuthorization, "eq.$profileId").firstOrNull()
        }.onSuccess { remote ->
            val userId = SessionManager.current?.userId
            // No stored row means defaults: all three toggles on, also written locally so the next
            // start seeds the same values.
            if (remote == null) {
                local.setEnabled("match", true, userId)
                local.setEnabled("message", true, userId)
                local.setEnabled("interest", true, userId)
                _state.update {
                    it.copy(
                        isLoading = false,
                        matchesEnabled = true,
                        messagesEnabled = true,
                        interestsEnabled = true,
                        errorMessage = null
                    )
                }
                return@onSuccess
            }
            // Server values overwrite local ones so the device mirrors the server.
            local.setEnabled("match", remote.matchesEnabled, userId)
            local.setEnabled("message", remote.messagesEnabled, userId)
            local.setEnabled("interest", remote.interestsEnabled, userId)
            _state.update {
                it.copy(
                    isLoading = false,
                    matchesEnabled = remote.matchesEnabled,
                    messagesEnabled = remote.messagesEnabled,
                    interestsEnabled = remote.interestsEnabled,
                    errorMessage = null
                )
            }
        }.onFailure { error ->
            _state.update {
                // Toggles stay as seeded from local storage; only the error is set, with fixed
                // text when the exception has no message.
                it.copy(
                    isLoading = false,
                    errorMessage = error.message ?: "No se pudieron cargar las preferencias remotas."
                )
            }
        }
    }

    /**
     * The type keys "match", "message" and "interest" must match those used in the initial state
     * and in load().
     */
    fun setMatchesEnabled(enabled: Boolean) = updateLocalAndRemote("match", enabled) {
        it.copy(matchesEnabled = enabled)
    }

    fun setMessagesEnabled(enabled: Boolean) = updateLocalAndRemote("message", enabled) {
        it.copy(messagesEnabled = enabled)
    }

    fun setInterestsEnabled(enabled: Boolean) = updateLocalAndRemote("interest", enabled) {
        it.copy(interestsEnabled = enabled)
    }

    private fun updateLocalAndRemote(
        type: String,
        enabled: Boolean,
        updateState: (NotificationSettingsUiState) -> NotificationSettingsUiState
    ) {
        // Local storage and the state change before any network call, and any earlier error is
        // cleared.
        local.setEnabled(type, enabled, SessionManager.current?.userId)
        _state.update { updateState(it).copy(errorMessage = null) }
        viewModelScope.launch {
            // With no session or client the sync is skipped and the change stays local only.
            val session = SessionManager.current ?: return@launch
            val api = api ?: return@launch
            runCatching {
                val userAuthorization = "Bearer ${session.accessToken}"
                val profileId = api.fetchOwnProfile(userAuthorization, "eq.${session.userId}").firstOrNull()?.id
                    ?: error("Completa tu perfil para guardar las preferencias.")
                // Reads the state when the request is built, so the upsert carries all three
                // toggles, including changes other setters made meanwhile; a failed upsert keeps
                // the new value and only sets an error.
                val current = _state.value
                api.upsertNotificationPreferences(
                    userAuthorization,
                    UpsertNotificationPreferencesRequest(
                        profileId,
                        current.matchesEnabled,
                        current.messagesEnabled,
                        current.interestsEnabled
                    )
                )
            }.onFailure { error ->
                _state.update { it.copy(errorMessage = error.message ?: "No se pudo sincronizar la preferencia.") }
            }
        }
    }
}
