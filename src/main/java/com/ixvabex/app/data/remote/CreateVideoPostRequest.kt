/*
 * Request body for a video post; only the author and storage path are required, and the rest
 * default to null, empty text or "public" visibility.
 */
package com.ixvabex.app.data.remote

import com.squareup.moshi.Json

data class CreateVideoPostRequest(
    @param:Json(name = "author_profile_id") val authorProfileId: String,
    @param:Json(name = "storage_path") val storagePath: String,
    @param:Json(name = "cover_storage_path") val coverStoragePath: String? = null,
    val description: String = "",
    val hashtags: String = "",
    val visibility: String = "public",
)
