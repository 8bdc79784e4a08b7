/*
 * Holds one profile as an immutable value, with the structural equals, hashCode, toString and copy
 * that a data class generates.
 */
package com.ixvabex.app.core.model

/**
 * Ten fields must be passed; isBoosted defaults to false, imageUrls to an empty list, and every
 * other optional field to null.
 */
data class Profile(
    val id: String,
    val name: String,
    val age: Int,
    val province: String,
    val distanceLabel: String,
    val bio: String,
    val imageUrl: String,
    val interests: List<String>,
    val isVerified: Boolean,
    val isBoosted: Boolean = false,
    val isOnline: Boolean,
    val gender: String? = null,
    val pronouns: String? = null,
    val municipality: String? = null,
    val occupation: String? = null,
    val university: String? = null,
    val instagramUsername: String? = null,
    val spotifyUrl: String? = null,
    val intent: String? = null,
    val createdAt: String? = null,
    val imageUrls: List<String> = emptyList(),
)
