package com.ixvabex.app.data.remote

import com.squareup.moshi.Json

/**
 * Storage answers with the key "signedURL" and a path relative to the storage API.
 */
data class SignedUrlResponse(
    @Json(name = "signedURL") val signedUrl: String,
)
