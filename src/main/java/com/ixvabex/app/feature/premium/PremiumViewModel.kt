/*
 * Fetches the signed-in user's active subscription and boost once at construction and exposes the
 * outcome as one PremiumUiState through a read-only StateFlow. load resolves the profile id first,
 * then uses it to query subscriptions and boosts, comparing expiry against a single shared
 * timestamp. Every failure inside the request block, including a missing profile, becomes an error
 * state.
 */
package com.ixvabex.app.feature.premium

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixvabex.app.data.remote.SupabaseApiFactory
import com.ixvabex.app.data.session.SessionManager
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class PremiumViewModel(application: Application) : AndroidViewModel(application) {
    private val api = SupabaseApiFactory.create()
    private val _state = MutableStateFlow(PremiumUiState())
    val state: StateFlow<PremiumUiState> = _state.asStateFlow()

    init {
        load()
    }

    fun load() = viewModelScope.launch {
        val session = SessionManager.current
        // Without a client or session, no request is made and loading ends with an error.
        if (api == null || session == null) {
            _state.value = PremiumUiState(
                isLoading = false,
                errorMessage = "Configura Supabase para consultar tu cuenta.",
            )
            return@launch
        }

        runCatching {
            val authorization = "Bearer ${session.accessToken}"
            // An empty profile list throws here, and onFailure then shows this message.
            val profileId = api.fetchOwnProfile(authorization, "eq.${session.userId}").firstOrNull()?.id
                ?: error("Completa tu perfil antes de consultar tu cuenta.")
            val now = Instant.now()
            val subscription = api.fetchSubscriptions(authorization, "eq.$profileId").firstOrNull {
                // A null endsAt means open-ended; a malformed date throws and fails the whole
                // load.
                it.status == "active" && (it.endsAt == null || Instant.parse(it.endsAt).isAfter(now))
            }
            val boost = api.fetchBoosts(authorization, "eq.$profileId").firstOrNull {
                it.status == "active" && Instant.parse(it.endsAt).isAfter(now)
            }

            PremiumUiState(
                isLoading = false,
                plan = subscription?.plan ?: "free",
                planEndsAt = subscription?.endsAt,
                boostEndsAt = boost?.endsAt,
            )
        }.onSuccess {
            _state.value = it
        }.onFailure {
            // Replaces the prior state entirely, so any previously loaded plan data resets to
            // free.
            _state.value = PremiumUiState(
                isLoading = false,
                errorMessage = it.message ?: "No se pudo consultar tu cuenta.",
            )
        }
    }
}
