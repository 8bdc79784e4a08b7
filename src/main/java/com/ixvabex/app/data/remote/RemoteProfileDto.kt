/*
 * Models a profile record decoded from remote JSON. Moshi's @Json names bind snake_case keys such
 * as display_name to camelCase properties. Nested lists reuse the photo and user-interest DTOs,
 * and timestamps stay as raw strings.
 */
package com.ixvabex.app.data.remote

import com.squareup.moshi.Json

/**
 * Only id, displayName, birthYear, province, bio and isVerified lack defaults. Photos and
 * userInterests are nullable lists that default to empty, so callers must still handle an explicit
 * null.
 */
data class RemoteProfileDto(
    val id: String,
    @Json(name = "display_name") val displayName: String,
    @Json(name = "birth_year") val birthYear: Int,
    val age: Int? = null,
    @Json(name = "birth_date") val birthDate: String? = null,
    val province: String,
    val gender: String? = null,
    val pronouns: String? = null,
    val municipality: String? = null,
    val occupation: String? = null,
    val university: String? = null,
    @Json(name = "instagram_username") val instagramUsername: String? = null,
    @Json(name = "spotify_url") val spotifyUrl: String? = null,
    val bio: String,
    @Json(name = "is_verified") val isVerified: Boolean,
    @Json(name = "created_at") val createdAt: String? = null,
    @Json(name = "last_active_at") val lastActiveAt: String? = null,
    @Json(name = "boosted_until") val boostedUntil: String? = null,
    // Profiles count as active unless the payload says otherwise.
    @Json(name = "is_active") val isActive: Boolean = true,
    val photos: List<RemotePhotoDto>? = emptyList(),
    val intent: String? = null,
    @Json(name = "user_interests") val userInterests: List<RemoteUserInterestDto>? = emptyList(),
)
