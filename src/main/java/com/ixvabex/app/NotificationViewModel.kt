/*
 * Loads the signed-in user's activity feed and exposes it as one StateFlow of UI state. `load`
 * resolves the session's own profile id and fetches that profile's notifications. Each
 * notification is mapped to a display item with fixed Spanish title and body text before being
 * published. `markRead` and `openInterestProfile` act on single items and patch the same state
 * through copy-on-update. `clearSelectedProfile` resets the profile picked by
 * `openInterestProfile`.
 */
package com.ixvabex.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixvabex.app.data.remote.RemoteNotificationDto
import com.ixvabex.app.data.remote.SupabaseApiFactory
import com.ixvabex.app.data.repository.RemoteProfileRepository
import com.ixvabex.app.data.session.SessionManager
import java.time.Instant
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class NotificationViewModel(application: Application) : AndroidViewModel(application) {
    private val api = SupabaseApiFactory.create()
    private val _state = MutableStateFlow(NotificationUiState())
    val state: StateFlow<NotificationUiState> = _state.asStateFlow()

    fun load() = viewModelScope.launch {
        val session = SessionManager.current
        val client = api
        // Without a client or a session, loading stops with a sign-in message, and no request is
        // made.
        if (client == null || session == null) {
            _state.update { it.copy(isLoading = false, error = "Inicia sesión para ver tu actividad.") }
            return@launch
        }

        runCatching {
            val authorization = "Bearer ${session.accessToken}"
            // The "eq." prefix builds a PostgREST equality filter, so the query matches the
            // profile whose auth user id is the session's id.
            val profileId = client.fetchOwnProfile(authorization, "eq.${session.userId}")
                .firstOrNull()
                ?.id
                ?: error("Completa tu perfil para ver tu actividad.")

            client.fetchNotifications(authorization = authorization, profileId = "eq.$profileId")
                .map { notification -> notification.toItem() }
        }.onSuccess { items ->
            _state.update { it.copy(isLoading = false, items = items, error = null) }
        }.onFailure { error ->
            _state.update {
                it.copy(
                    isLoading = false,
                    error = error.message ?: "No se pudo cargar la actividad.",
                )
            }
        }
    }

    fun markRead(item: NotificationItem) = viewModelScope.launch {
        // Items already read cause no network calls.
        if (item.isRead) return@launch
        val session = SessionManager.current ?: return@launch
        val client = api ?: return@launch
        // The profile id is looked up again on every call. A failed lookup or a missing profile
        // ends the coroutine without touching the state.
        val profileId = runCatching {
            client.fetchOwnProfile(
                authorization = "Bearer ${session.accessToken}",
                authUserId = "eq.${session.userId}",
            ).firstOrNull()?.id
        }.getOrNull() ?: return@launch

        runCatching {
            val response = client.markNotificationRead(
                authorization = "Bearer ${session.accessToken}",
                notificationId = "eq.${item.id}",
                profileId = "eq.$profileId",
                request = mapOf("read_at" to Instant.now().toString()),
            )
            // A non-2xx response throws, which skips `onSuccess`, so the item stays unread
            // locally. There is no `onFailure` here, so this message is never shown.
            if (!response.isSuccessful) error("No se pudo registrar la notificación como leída (${response.code()}).")
        }.onSuccess {
            // Only the item with the matching id is flipped locally; the feed is not reloaded.
            _state.update { current ->
                current.copy(items = current.items.map { if (it.id == item.id) it.copy(isRead = true) else it })
            }
        }
    }

    fun openInterestProfile(item: NotificationItem) = viewModelScope.launch {
        // Items without an actor profile id do nothing.
        val actorProfileId = item.actorProfileId ?: return@launch
        val client = api ?: return@launch
        runCatching {
            RemoteProfileRepository(client).fetchPublicProfile(actorProfileId)
        }.onSuccess { profile ->
            if (profile == null) {
                _state.update { it.copy(error = "Ese perfil ya no está disponible.") }
            } else {
                _state.update { it.copy(selectedProfile = profile, error = null) }
            }
        }.onFailure { error ->
            _state.update { it.copy(error = error.message ?: "No se pudo abrir el perfil.") }
        }
    }

    fun clearSelectedProfile() {
        _state.update { it.copy(selectedProfile = null) }
    }

    private fun RemoteNotificationDto.toItem(): NotificationItem {
        // `payload` values are compared as strings, so only the exact text "true" marks a special
        // interest.
        val isSpecialInterest = kind == "interest" && payload?.get("is_special") == "true"
        // Branch order matters: the special-interest check must come before the plain "interest"
        // case, or special interests would get the generic text.
        val (title, body) = when {
            kind == "match" -> "¡Hay química! 🔥" to "Tienes un nuevo match."
            kind == "message" -> "Nuevo mensaje" to "Tienes un mensaje nuevo."
            isSpecialInterest -> "Conexión especial" to "Alguien te envió una Conexión especial."
            kind == "interest" -> "Alguien mostró interés" to "Alguien indicó que le gusta tu perfil."
            else -> "Actividad de IXVABEX" to "Tienes una nueva actualización."
        }
        return NotificationItem(
            id = id,
            kind = kind,
            title = title,
            body = body,
            // ISO timestamp shortened to "yyyy-MM-dd HH:mm"
            createdAt = createdAt.replace('T', ' ').take(16),
            isRead = readAt != null,
            actorProfileId = payload?.get("profile_id"),
        )
    }
}
