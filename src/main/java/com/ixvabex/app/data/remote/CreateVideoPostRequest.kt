package com.ixvabex.app.data.remote

import E4.i

/**
 * Only the two paths are required; the cover stays null and visibility is "public" unless set.
 */
data class CreateVideoPostRequest(
    @param:i(name = "author_profile_id") val authorProfileId: String,
    @param:i(name = "storage_path") val storagePath: String,
    @param:i(name = "cover_storage_path") val coverStoragePath: String? = null,
    val description: String = "",
    val hashtags: String = "",
    val visibility: String = "public",
)
