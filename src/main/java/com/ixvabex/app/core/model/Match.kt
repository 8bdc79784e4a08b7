/*
 * Immutable record pairing a profile with match display fields; the flag and texts have defaults.
 */
package com.ixvabex.app.core.model

data class Match(
    val id: String,
    val profile: Profile,
    val createdLabel: String,
    val isSuperLike: Boolean = false,
    val topic: String? = null,
    val ownerNoteSafeTeaser: String? = null
)
