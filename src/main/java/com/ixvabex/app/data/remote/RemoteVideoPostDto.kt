package com.ixvabex.app.data.remote

import com.squareup.moshi.Json

/** DTO para la sincronización de videos. */
data class RemoteVideoPostDto(
    val id: String,
    @Json(name = "author_profile_id") val authorProfileId: String,
    @Json(name = "storage_path") val storagePath: String,
    @Json(name = "cover_storage_path") val coverStoragePath: String? = null,
    val description: String = "",
    val hashtags: String = "",
    val visibility: String = "public",
    @Json(name = "is_deleted") val isDeleted: Boolean = false,
    @Json(name = "created_at") val createdAt: String,
)
