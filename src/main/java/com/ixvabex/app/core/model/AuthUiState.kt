/*
 * Immutable snapshot of authentication UI state; every field has a default, so AuthUiState() gives
 * the starting state and updates go through copy().
 */
package com.ixvabex.app.core.model

/**
 * hasProfile is a nullable Boolean, so null stays distinct from false until it is set.
 */
data class AuthUiState(
    val isLoading: Boolean = false,
    val isRegisterMode: Boolean = false,
    val email: String = "",
    val password: String = "",
    val phone: String = "",
    val otp: String = "",
    val usePhone: Boolean = false,
    val otpRequested: Boolean = false,
    val error: String? = null,
    val session: UserSession? = null,
    val sessionRestored: Boolean = false,
    val profileChecked: Boolean = false,
    val hasProfile: Boolean? = null
)
