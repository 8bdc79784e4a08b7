package com.ixvabex.app.data.remote

import E4.i

/**
 * The body is kept exactly as given; blank text is not rejected here.
 */
data class CreateVideoCommentRequest(
    @param:i(name = "video_id") val videoId: String,
    @param:i(name = "author_profile_id") val authorProfileId: String,
    val body: String,
)
