package com.ixvabex.app.core.model

/**
 * The discovery, explore, matches and chats state the tab screens read; AppUiState() starts idle
 * and empty, with the default filters.
 */
data class AppUiState(
    val isLoading: Boolean = false,
    val isLoadingMore: Boolean = false,
    val hasMoreProfiles: Boolean = false,
    val statusMessage: String? = null,
    val filters: DiscoveryFilters = DiscoveryFilters(),
    val profiles: List<Profile> = emptyList(),
    val currentUserImageUrl: String? = null,
    val exploreProfiles: List<Profile> = emptyList(),
    val isLoadingExplore: Boolean = false,
    val activeExploreCategory: String? = null,
    val exploreStatusMessage: String? = null,
    val matches: List<Match> = emptyList(),
    val conversations: List<Conversation> = emptyList()
)
