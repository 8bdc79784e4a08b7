/*
 * JSON body naming which profile blocks which, both as snake_case ID keys.
 */
package com.ixvabex.app.data.remote

import com.squareup.moshi.Json

data class CreateBlockRequest(
    @Json(name = "blocker_profile_id") val blockerProfileId: String,
    @Json(name = "blocked_profile_id") val blockedProfileId: String,
)
