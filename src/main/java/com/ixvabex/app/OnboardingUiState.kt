package com.ixvabex.app

import android.net.Uri

/**
 * Only province and intent start prefilled; every other text field starts empty, and isSaving and
 * saved start false.
 */
data class OnboardingUiState(
    val name: String = "",
    val birthDate: String = "",
    val province: String = "Santo Domingo",
    val gender: String = "",
    val pronouns: String = "",
    val municipality: String = "",
    val occupation: String = "",
    val university: String = "",
    val instagramUsername: String = "",
    val spotifyUrl: String = "",
    val intent: String = "Conocer personas",
    val bio: String = "",
    val interests: List<String> = emptyList(),
    val photoUris: List<Uri> = emptyList(),
    val isSaving: Boolean = false,
    val errorMessage: String? = null,
    val saved: Boolean = false,
)
