package com.ixvabex.app

import com.ixvabex.app.core.model.Profile

/**
 * Starts with isLoading true and no items; a null selectedProfile or error means none is
 * set.
 */
data class NotificationUiState(
    val isLoading: Boolean = true,
    val items: List<NotificationItem> = emptyList(),
    val selectedProfile: Profile? = null,
    val error: String? = null,
)
