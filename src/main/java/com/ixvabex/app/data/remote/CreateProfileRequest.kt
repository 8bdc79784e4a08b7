/*
 * JSON body for creating a profile linked to an auth user, with required basics and optional
 * details.
 */
package com.ixvabex.app.data.remote

import com.squareup.moshi.Json

/**
 * isActive defaults to false, so the profile is sent inactive unless set; optional fields default
 * to null.
 */
data class CreateProfileRequest(
    @Json(name = "auth_user_id") val authUserId: String,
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
    @Json(name = "is_active") val isActive: Boolean = false,
)
