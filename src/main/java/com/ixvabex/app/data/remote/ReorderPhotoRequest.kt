package com.ixvabex.app.data.remote

import com.squareup.moshi.Json

/**
 * Arguments of the reorder_profile_photo RPC: the photo to move and the position it moves to.
 */
data class ReorderPhotoRequest(
    @Json(name = "p_photo_id") val photoId: String,
    @Json(name = "p_position") val position: Int,
)
