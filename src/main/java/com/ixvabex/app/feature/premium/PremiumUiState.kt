/*
 * Immutable snapshot of the premium screen, defaulting to loading a free plan.
 */
package com.ixvabex.app.feature.premium

data class PremiumUiState(
    val isLoading: Boolean = true,
    val plan: String = "free",
    val planEndsAt: String? = null,
    val boostEndsAt: String? = null,
    val errorMessage: String? = null,
)
