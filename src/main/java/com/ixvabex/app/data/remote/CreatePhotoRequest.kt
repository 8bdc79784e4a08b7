/*
 * JSON body linking a stored photo to a profile, with its position and primary flag.
 */
package com.ixvabex.app.data.remote

import com.squareup.moshi.Json

data class CreatePhotoRequest(
    @Json(name = "profile_id") val profileId: String,
    @Json(name = "storage_path") val storagePath: String,
    val position: Int,
    @Json(name = "is_primary") val isPrimary: Boolean,
)
