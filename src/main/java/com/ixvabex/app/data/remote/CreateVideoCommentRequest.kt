/*
 * Request body for a new video comment; the ids map to snake_case keys, while body keeps its own
 * name.
 */
package com.ixvabex.app.data.remote

import com.squareup.moshi.Json

data class CreateVideoCommentRequest(
    @param:Json(name = "video_id") val videoId: String,
    @param:Json(name = "author_profile_id") val authorProfileId: String,
    val body: String,
)
