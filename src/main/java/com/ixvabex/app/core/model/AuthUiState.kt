package com.ixvabex.app.core.model

/**
 * Every field has a default, so AuthUiState() starts idle with no session and hasProfile null.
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
    val errorMessage: String? = null,
    val session: UserSession? = null,
    val isRestoredSession: Boolean = false,
    val profileCheckComplete: Boolean = false,
    val hasProfile: Boolean? = null
)
