/*
 * Names a video, a profile and a kind, serialized with snake_case id keys.
 */
package com.ixvabex.app.data.remote

import com.squareup.moshi.Json

data class VideoInteractionRequest(
    @Json(name = "video_id") val videoId: String,
    @Json(name = "profile_id") val profileId: String,
    val kind: String
)
