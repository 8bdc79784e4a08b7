/*
 * Moshi maps snake_case JSON keys like video_id onto camelCase properties; createdAt stays an
 * unparsed string.
 */
package com.ixvabex.app.data.remote

import com.squareup.moshi.Json

data class RemoteVideoCommentDto(
    val id: String,
    @Json(name = "video_id") val videoId: String,
    @Json(name = "author_profile_id") val authorProfileId: String,
    val body: String,
    @Json(name = "created_at") val createdAt: String,
)
