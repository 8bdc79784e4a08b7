/*
 * Request body tying a video to the sharing profile by id.
 */
package com.ixvabex.app.data.remote

import com.squareup.moshi.Json

data class CreateVideoShareRequest(
    @param:Json(name = "video_id") val videoId: String,
    @param:Json(name = "profile_id") val profileId: String,
)
