/*
 * Carries one interaction between two profiles, mapped by Moshi from snake_case JSON keys;
 * createdAt stays a raw string.
 */
package com.ixvabex.app.data.remote

import com.squareup.moshi.Json

data class RemoteInteractionExportDto(
    @Json(name = "from_profile_id") val fromProfileId: String,
    @Json(name = "to_profile_id") val toProfileId: String,
    @Json(name = "is_special") val isSpecial: Boolean = false,
    @Json(name = "created_at") val createdAt: String,
)
