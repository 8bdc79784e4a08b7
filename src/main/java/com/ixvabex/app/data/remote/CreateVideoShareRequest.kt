package com.ixvabex.app.data.remote

import E4.i

/**
 * Names one video and one profile; nothing here stops the same pair twice.
 */
data class CreateVideoShareRequest(
    @param:i(name = "video_id") val videoId: String,
    @param:i(name = "profile_id") val profileId: String,
)
