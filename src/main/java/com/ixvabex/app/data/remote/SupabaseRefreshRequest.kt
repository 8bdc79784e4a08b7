/*
 * Request body carrying the refresh token under the refresh_token JSON key.
 */
package com.ixvabex.app.data.remote

import com.squareup.moshi.Json

data class SupabaseRefreshRequest(
    @Json(name = "refresh_token") val refreshToken: String
)
