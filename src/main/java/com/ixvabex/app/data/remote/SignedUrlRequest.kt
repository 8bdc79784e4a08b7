package com.ixvabex.app.data.remote

/**
 * expiresIn is in seconds; the default keeps a signed photo URL valid for an hour.
 */
data class SignedUrlRequest(
    val expiresIn: Int = 3600,
)
