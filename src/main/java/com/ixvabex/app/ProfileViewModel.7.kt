package com.ixvabex.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixvabex.app.data.remote.SupabaseApiFactory
import com.ixvabex.app.data.session.SessionManager
import java.time.Instant
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class ProfileViewModel(application: Application) : AndroidViewModel(application) {
    private val api = SupabaseApiFactory.create()
    private val _state = MutableStateFlow(ProfileUiState())

          // Gathers the signed-in user's profile, preferences, interactions, matches, messages and
          // notifications from the remote API and passes the result on as JSON text.
          fun exportData(
            onReady: (String) -> Unit,
        ): Job =
            viewModelScope.launch {
                val session = SessionManager.current
                // The API client can be null, so both it and the session are checked before any
                // request. In that case the error is set, isExporting is left as it was, and
                // onReady is never called.
                if (api == null || session == null) {
                    _state.update { it.copy(errorMessage = "No se puede exportar sin conexión a Supabase.") }
                    return@launch
                }

                _state.update { it.copy(isExporting = true, errorMessage = null) }
                // Any exception thrown inside, including the missing-profile error below, ends up
                // in onFailure. Its message is then shown to the user.
                val result = runCatching {
                    val authHeader = "Bearer ${session.accessToken}"
                    // The profile is looked up by the auth user id. Every later query is keyed by
                    // profile.id instead.
                    val profile = api.fetchMyProfile(authHeader, "eq.${session.userId}").firstOrNull()
                        ?: error("Todavía no tienes un perfil creado.")
                    val preferences = api.fetchPreferences(authHeader, "eq.${profile.id}").firstOrNull()
                    val notificationPreferences = api.fetchNotificationPreferences(authHeader, "eq.${profile.id}").firstOrNull()
                    val likes = api.fetchMyLikesForExport(authHeader, "eq.${profile.id}")
                    val passes = api.fetchMyPassesForExport(authHeader, "eq.${profile.id}")
                    // Matches on either side: this returns rows where the profile is profile_a or
                    // profile_b.
                    val matches = api.fetchMyMatchesForExport(authHeader, "(profile_a.eq.${profile.id},profile_b.eq.${profile.id})")
                    val conversations = api.fetchMyConversationsForExport(authHeader)
                    // At most 1,000 notifications are exported; any beyond that are left out.
                    val notifications = api.fetchNotifications(authHeader, "eq.${profile.id}", limit = 1_000)
                    val blocks = api.fetchBlockedProfileIds(authHeader)
                    // Makes one request per conversation, one after another, so the export gets
                    // slower as conversations grow.
                    val messagesByConversation = conversations.associate { conversation ->
                        conversation.id to api.fetchConversationMessagesForExport(authHeader, "eq.${conversation.id}")
                    }

                    JSONObject().apply {
                        put("format", "ixvabex-account-export-v1")
                        put("exported_at", Instant.now().toString())
                        put(
                            "account",
                            JSONObject().apply {
                                put("auth_user_id", session.userId)
                                // A missing email is written as JSON null so the key stays
                                // present. Putting a Kotlin null would remove the key instead.
                                put("email", session.email ?: JSONObject.NULL)
                            },
                        )
                        put("profile", profile.toExportJson())
                        put("preferences", preferences?.toExportJson() ?: JSONObject.NULL)
                        put(
                            "notification_preferences",
                            notificationPreferences?.let { prefs ->
                                JSONObject().apply {
                                    put("matches_enabled", prefs.matchesEnabled)
                                    put("messages_enabled", prefs.messagesEnabled)
                                    put("interests_enabled", prefs.interestsEnabled)
                                }
                            } ?: JSONObject.NULL,
                        )
                        put("likes", likes.toInteractionsJson())
                        put("passes", passes.toInteractionsJson())
                        put("matches", matches.toMatchesJson())
                        put("notifications", notifications.toNotificationsJson())
                        put("blocked_profile_ids", JSONArray().apply { blocks.forEach { put(it) } })
                        put("conversations", JSONArray().apply {
                            conversations.forEach { conversation ->
                                put(JSONObject().apply {
                                    put("id", conversation.id)
                                    put("match_id", conversation.matchId)
                                    put("created_at", conversation.createdAt)
                                    // orEmpty() writes an empty array for any conversation with no
                                    // entry in the map.
                                    put("messages", messagesByConversation[conversation.id].orEmpty().toMessagesJson())
                                })
                            }
                        })
                    }.toString(2)
                }

                // isExporting is reset on both success and failure.
                result.onSuccess { json ->
                    _state.update { it.copy(isExporting = false) }
                    onReady(json)
                }.onFailure { error ->
                    _state.update {
                        it.copy(
                            isExporting = false,
                            errorMessage = error.message ?: "No se pudieron exportar tus datos.",
                        )
                    }
                }
            }
}
