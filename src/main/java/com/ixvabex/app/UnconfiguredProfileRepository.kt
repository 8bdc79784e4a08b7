/*
 * Implements ProfileRepository with no backend, keeping one in-memory AppUiState that starts not
 * loading and carries a setup message. Likes, passes and paging return without effect. Explore
 * loads, filter changes and published errors only copy new values into that shared flow.
 */
package com.ixvabex.app

import com.ixvabex.app.core.model.AppUiState
import com.ixvabex.app.core.model.DiscoveryFilters
import com.ixvabex.app.core.model.Profile
import com.ixvabex.app.domain.repository.ProfileRepository

import kotlinx.coroutines.flow.MutableStateFlow

internal class UnconfiguredProfileRepository : ProfileRepository {
    private val state = MutableStateFlow(
        AppUiState(
            isLoading = false,
            statusMessage = "Configura Supabase para habilitar el descubrimiento real.",
        ),
    )

    /**
     * Returns the mutable flow itself, so every observer sees the same state that this class
     * writes.
     */
    override fun observeAppState(): MutableStateFlow<AppUiState> = state

    override suspend fun loadInitialData() = Unit

    /**
     * Records the requested category with an empty list and a setup message, so Explore leaves its
     * loading state.
     */
    override suspend fun loadExplore(category: String) {
        state.value = state.value.copy(
            exploreProfiles = emptyList(),
            isLoadingExplore = false,
            activeExploreCategory = category,
            exploreStatusMessage = "Configura Supabase para habilitar Explorar real.",
        )
    }

    override suspend fun loadMore() = Unit

    override suspend fun like(profile: Profile) = Unit

    override suspend fun specialLike(profile: Profile) = Unit

    override suspend fun pass(profile: Profile) = Unit

    override suspend fun updateFilters(filters: DiscoveryFilters) {
        state.value = state.value.copy(filters = filters)
    }

    /**
     * Replaces statusMessage, overwriting the initial setup message.
     */
    override fun publishError(message: String) {
        state.value = state.value.copy(statusMessage = message)
    }
}
