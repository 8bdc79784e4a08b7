/*
 * Holds one photo record decoded from remote JSON, with snake_case keys mapped by Moshi.
 */
package com.ixvabex.app.data.remote

import com.squareup.moshi.Json

data class RemotePhotoDto(
    val id: String,
    @Json(name = "storage_path") val storagePath: String,
    val position: Int,
    @Json(name = "is_primary") val isPrimary: Boolean,
)
