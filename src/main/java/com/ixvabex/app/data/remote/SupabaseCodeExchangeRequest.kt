/*
 * Carries an auth code and its verifier, serialized under snake_case JSON keys.
 */
package com.ixvabex.app.data.remote

import com.squareup.moshi.Json

data class SupabaseCodeExchangeRequest(
    @Json(name = "auth_code") val authCode: String,
    @Json(name = "code_verifier") val codeVerifier: String
)
