/*
 * Runs one view model that uses a remote profile repository when a Supabase API can be built, and
 * an unconfigured one otherwise. It exposes that repository's app state as a StateFlow. Each user
 * action launches a coroutine that calls the repository and passes failures to publishError.
 * Session and token registration, reports and blocks each build their own API client.
 */
package com.ixvabex.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.messaging.FirebaseMessaging
import com.ixvabex.app.core.analytics.Analytics
import com.ixvabex.app.core.analytics.AnalyticsEvents
import com.ixvabex.app.core.model.AppUiState
import com.ixvabex.app.core.model.DiscoveryFilters
import com.ixvabex.app.core.model.Profile
import com.ixvabex.app.data.cache.AppStateCache
import com.ixvabex.app.data.remote.DeviceTokenRegistrar
import com.ixvabex.app.data.remote.SessionRegistrar
import com.ixvabex.app.data.remote.SupabaseApiFactory
import com.ixvabex.app.data.repository.RemoteProfileRepository
import com.ixvabex.app.data.repository.SafetyRepository
import com.ixvabex.app.domain.repository.ProfileRepository
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Chosen once: if create returns null, every later call on this instance goes to
     * UnconfiguredProfileRepository.
     */
    private val repository: ProfileRepository = SupabaseApiFactory.create()
        ?.let { RemoteProfileRepository(it, AppStateCache(application)) }
        ?: UnconfiguredProfileRepository()

    /**
     * WhileSubscribed(5000) keeps the upstream collected for five seconds after the last collector
     * leaves; collectors see a default AppUiState until the first emission.
     */
    val uiState: StateFlow<AppUiState> = repository.observeAppState().stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        AppUiState()
    )

    fun load() = viewModelScope.launch {
        repository.loadInitialData()
        // Initial data loads even without an API; a null here only skips session and push-token
        // registration.
        val api = SupabaseApiFactory.create() ?: return@launch
        runCatching { SessionRegistrar.register(getApplication(), api) }
        // If getInstance throws, the result is null and token registration is skipped; the token
        // arrives asynchronously, so registration runs in a new coroutine and its errors are
        // dropped.
        runCatching { FirebaseMessaging.getInstance() }.getOrNull()?.token?.addOnSuccessListener { token ->
            viewModelScope.launch { runCatching { DeviceTokenRegistrar.register(getApplication(), api, token) } }
        }
    }

    fun loadExplore(category: String) = viewModelScope.launch {
        runCatching { repository.loadExplore(category) }
            .onFailure { repository.publishError(it.message ?: "No se pudo cargar Explorar.") }
    }

    fun loadMoreProfiles() = viewModelScope.launch {
        runCatching { repository.loadMore() }
            .onFailure { repository.publishError(it.message ?: "No se pudieron cargar más perfiles.") }
    }

    /**
     * A throwing like skips the analytics line, so LIKE_SENT is tracked only after the repository
     * call returns.
     */
    fun like(profile: Profile) = runAction {
        repository.like(profile)
        Analytics.track(AnalyticsEvents.LIKE_SENT, mapOf("kind" to "like"))
    }
    fun specialLike(profile: Profile) = runAction {
        repository.specialLike(profile)
        Analytics.track(AnalyticsEvents.LIKE_SENT, mapOf("kind" to "special"))
    }
    fun pass(profile: Profile) = runAction { repository.pass(profile) }
    fun profileViewed(surface: String = "discovery") {
        Analytics.track(AnalyticsEvents.PROFILE_VIEWED, mapOf("surface" to surface))
    }

    fun updateFilters(filters: DiscoveryFilters) = runAction {
        repository.updateFilters(filters)
    }

    fun report(profile: Profile, reason: String, evidenceDetails: String? = null) = viewModelScope.launch {
        // Without configuration the user gets an error message instead of nothing happening.
        val api = SupabaseApiFactory.create() ?: run {
            repository.publishError("Configura Supabase para poder reportar perfiles.")
            return@launch
        }
        runCatching { SafetyRepository(api).report(profile.id, reason, evidenceDetails) }
            .onFailure { repository.publishError(it.message ?: "No se pudo enviar el reporte.") }
    }

    fun block(profile: Profile) = viewModelScope.launch {
        val api = SupabaseApiFactory.create() ?: run {
            repository.publishError("Configura Supabase para poder bloquear perfiles.")
            return@launch
        }
        runCatching { SafetyRepository(api).block(profile.id) }
            .onSuccess { runCatching { repository.pass(profile) }.onFailure { repository.publishError(it.message ?: "No se pudo ocultar el perfil.") } }
            .onFailure { repository.publishError(it.message ?: "No se pudo bloquear el perfil.") }
    }

    /**
     * Shared wrapper: a thrown error with no message is published with the generic fallback text.
     */
    private fun runAction(action: suspend () -> Unit) = viewModelScope.launch {
        runCatching { action() }
            .onFailure { repository.publishError(it.message ?: "No se pudo completar la acción.") }
    }
}
