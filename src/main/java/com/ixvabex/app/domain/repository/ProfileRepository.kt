/*
 * Defines a profile source whose state is read only through the AppUiState flow; the load, filter
 * and swipe actions return nothing, so their effects must show up in that flow.
 */
package com.ixvabex.app.domain.repository

import com.ixvabex.app.core.model.AppUiState
import com.ixvabex.app.core.model.DiscoveryFilters
import com.ixvabex.app.core.model.Profile
import kotlinx.coroutines.flow.Flow

interface ProfileRepository {
    fun observeAppState(): Flow<AppUiState>

    suspend fun loadInitialData()
    suspend fun loadExplore(category: String)
    suspend fun loadMore()
    suspend fun updateFilters(filters: DiscoveryFilters)
    suspend fun like(profile: Profile)
    suspend fun pass(profile: Profile)
    suspend fun specialLike(profile: Profile)
    /**
     * Not a suspend function, so it can be called outside a coroutine.
     */
    fun publishError(message: String)
}
