/*
 * Token pair and user parsed from an auth reply; every field may be absent.
 */
package com.ixvabex.app.data.remote

import com.squareup.moshi.Json

data class SupabaseAuthResponse(
    @Json(name = "access_token") val accessToken: String?,
    @Json(name = "refresh_token") val refreshToken: String?,
    val user: SupabaseUser?
)
