/*
 * Holds one immutable snapshot of a profile screen. It carries busy flags for loading, saving,
 * uploading and exporting, and the editable profile text fields. It also holds verification and
 * active state, blocked profiles, photos and optional error texts.
 */
package com.ixvabex.app

/**
 * Defaults describe the state before the first load: isLoading is true, isActive is true, name
 * holds a placeholder title and the other strings are empty, so the screen can render before data
 * arrives.
 */
data class ProfileUiState(
    val isLoading: Boolean = true,
    val isSaving: Boolean = false,
    val isUploading: Boolean = false,
    val isExporting: Boolean = false,
    val name: String = "Tu perfil",
    val birthDate: String = "",
    val province: String = "",
    val gender: String = "",
    val pronouns: String = "",
    val municipality: String = "",
    val occupation: String = "",
    val university: String = "",
    val instagramUsername: String = "",
    val spotifyUrl: String = "",
    val bio: String = "",
    val intent: String = "",
    val interests: List<String> = emptyList(),
    val isVerified: Boolean = false,
    val isActive: Boolean = true,
    val verificationStatus: String? = null,
    val locationShareError: String? = null,
    val blockedProfiles: List<BlockedProfileUi> = emptyList(),
    val photos: List<ProfilePhotoUi> = emptyList(),
    val error: String? = null,
)
