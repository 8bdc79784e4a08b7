/*
 * Holds session credentials; email must be passed even when null, while refreshToken defaults to
 * null.
 */
package com.ixvabex.app.core.model

data class UserSession(
    val accessToken: String,
    val userId: String,
    val email: String?,
    val refreshToken: String? = null
)
