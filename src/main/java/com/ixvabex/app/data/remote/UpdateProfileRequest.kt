/*
 * Request body for a profile update; Moshi maps the multi-word properties to snake_case JSON keys
 * through their @Json names.
 */
package com.ixvabex.app.data.remote

import com.squareup.moshi.Json

/**
 * Six fields are required, while the other seven are nullable and default to null, so callers can
 * leave them out when constructing the request.
 */
data class UpdateProfileRequest(
    @Json(name = "display_name") val displayName: String,
    @Json(name = "birth_year") val birthYear: Int,
    @Json(name = "birth_date") val birthDate: String,
    val province: String,
    val bio: String,
    val intent: String,
    val gender: String? = null,
    val pronouns: String? = null,
    val municipality: String? = null,
    val occupation: String? = null,
    val university: String? = null,
    @Json(name = "instagram_username") val instagramUsername: String? = null,
    @Json(name = "spotify_url") val spotifyUrl: String? = null,
)
