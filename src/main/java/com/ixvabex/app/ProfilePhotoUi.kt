/*
 * Holds one profile photo's identity, location and ordering as immutable data.
 */
package com.ixvabex.app

/**
 * Equality and copy cover all five fields, position and isPrimary included.
 */
data class ProfilePhotoUi(
    val id: String,
    val storagePath: String,
    val url: String,
    val position: Int,
    val isPrimary: Boolean,
)
