/*
 * Holds the notification settings screen's loading flag, three toggles and optional error text.
 */
package com.ixvabex.app

data class NotificationSettingsUiState(
    val isLoading: Boolean = true,
    val matchesEnabled: Boolean = true,
    val messagesEnabled: Boolean = true,
    val interestsEnabled: Boolean = true,
    val errorMessage: String? = null
)
