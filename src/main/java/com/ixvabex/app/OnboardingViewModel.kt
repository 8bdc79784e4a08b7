/*
 * Holds the onboarding form state for a new profile, checks it when the user saves, and then
 * builds the profile on the Supabase backend. The update functions write trimmed-length copies of
 * each field into one StateFlow that the UI observes. save runs local validation and hands valid
 * input to persist. persist runs in order: create the profile, upload and register each photo,
 * link interests, then activate. It records what it has created so far so a failure can remove it
 * again.
 */
package com.ixvabex.app

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixvabex.app.core.analytics.Analytics
import com.ixvabex.app.core.analytics.AnalyticsEvents
import com.ixvabex.app.core.media.compressImageToJpeg
import com.ixvabex.app.core.model.DominicanProvinces
import com.ixvabex.app.core.validation.AgeValidator
import com.ixvabex.app.data.remote.CreatePhotoRequest
import com.ixvabex.app.data.remote.CreateProfileRequest
import com.ixvabex.app.data.remote.SupabaseApi
import com.ixvabex.app.data.remote.SupabaseApiFactory
import com.ixvabex.app.data.remote.UserInterestRequest
import com.ixvabex.app.data.session.SessionManager
import java.time.LocalDate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

class OnboardingViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * When this is null, persist never makes a network call and only shows a setup message.
     */
    private val api: SupabaseApi? = SupabaseApiFactory.create()
    private val _state = MutableStateFlow(OnboardingUiState())
    val state: StateFlow<OnboardingUiState> = _state.asStateFlow()

    /**
     * Each updater cuts input to a fixed maximum length and clears errorMessage, so an old
     * validation message disappears as soon as the user edits any field.
     */
    fun updateName(value: String) = _state.update { it.copy(name = value.take(80), errorMessage = null) }
    fun updateBirthDate(value: String) = _state.update { it.copy(birthDate = value.take(10), errorMessage = null) }
    fun updateProvince(value: String) = _state.update { it.copy(province = value.take(50), errorMessage = null) }
    fun updateGender(value: String) = _state.update { it.copy(gender = value.take(40), errorMessage = null) }
    fun updatePronouns(value: String) = _state.update { it.copy(pronouns = value.take(40), errorMessage = null) }
    fun updateMunicipality(value: String) = _state.update { it.copy(municipality = value.take(80), errorMessage = null) }
    fun updateOccupation(value: String) = _state.update { it.copy(occupation = value.take(100), errorMessage = null) }
    fun updateUniversity(value: String) = _state.update { it.copy(university = value.take(120), errorMessage = null) }
    fun updateInstagramUsername(value: String) = _state.update { it.copy(instagramUsername = value.take(40).removePrefix("@"), errorMessage = null) }
    fun updateSpotifyUrl(value: String) = _state.update { it.copy(spotifyUrl = value.take(240), errorMessage = null) }
    fun updateIntent(value: String) = _state.update { it.copy(intent = value.take(40), errorMessage = null) }
    fun updateBio(value: String) = _state.update { it.copy(bio = value.take(500), errorMessage = null) }
    /**
     * Extra items are dropped without notice: only the first 8 interests and the first 6 photos
     * are kept.
     */
    fun updateInterests(value: List<String>) = _state.update { it.copy(interests = value.take(8), errorMessage = null) }
    fun updatePhotos(value: List<Uri>) = _state.update { it.copy(photoUris = value.take(6), errorMessage = null) }

    /**
     * The checks run in order and only the first failing one sets its message; persist runs only
     * when every check passes.
     */
    fun save() {
        val current = _state.value
        // A value that does not parse, such as "2001-2-5" without two-digit month and day, turns
        // into null here instead of throwing.
        val parsedBirthDate = runCatching { LocalDate.parse(current.birthDate) }.getOrNull()
        when {
            // Whitespace is trimmed first, so " A " counts as one character and is rejected.
            current.name.trim().length < 2 ->
                fail("Escribe tu nombre.")
            parsedBirthDate == null ->
                fail("Usa una fecha válida con formato AAAA-MM-DD.")
            !AgeValidator.isAdult(parsedBirthDate) ->
                fail("Debes tener al menos 18 años.")
            current.province !in DominicanProvinces ->
                fail("Selecciona una provincia válida de República Dominicana.")
            // updatePhotos already keeps at most 6 URIs, so in practice this rejects fewer than
            // two photos.
            current.photoUris.size !in 2..6 ->
                fail("Selecciona entre 2 y 6 fotos.")
            else -> persist(current, parsedBirthDate)
        }
    }

    private fun persist(current: OnboardingUiState, birthDate: LocalDate) {
        val credentials = SessionManager.current
        // saved is set to false, so a missing backend or session never looks like success.
        if (api == null || credentials == null) {
            _state.update { it.copy(errorMessage = "Configura Supabase e inicia sesión para crear tu perfil real.", saved = false) }
            return
        }

        viewModelScope.launch {
            _state.update { it.copy(isSaving = true, errorMessage = null) }
            // profileId and uploadedPaths record progress so that onFailure knows what to undo.
            var profileId: String? = null
            val uploadedPaths = mutableListOf<String>()
            runCatching {
                val bearer = "Bearer ${credentials.accessToken}"
                // The call returns a list, and only its first row is used; an empty list fails on
                // the next line.
                val created = api.createProfile(
                    bearer,
                    CreateProfileRequest(
                        authUserId = credentials.userId,
                        displayName = current.name.trim(),
                        birthYear = birthDate.year,
                        birthDate = birthDate.toString(),
                        province = current.province.trim(),
                        bio = current.bio.trim(),
                        intent = current.intent.trim(),
                        gender = current.gender.trim().ifBlank { null },
                        pronouns = current.pronouns.trim().ifBlank { null },
                        municipality = current.municipality.trim().ifBlank { null },
                        occupation = current.occupation.trim().ifBlank { null },
                        university = current.university.trim().ifBlank { null },
                        instagramUsername = current.instagramUsername.trim().ifBlank { null },
                        spotifyUrl = current.spotifyUrl.trim().ifBlank { null },
                    ),
                ).firstOrNull()
                val createdId = created?.id ?: error("Supabase no devolvió el perfil creado.")
                profileId = createdId

                // Photos go one at a time in list order; for profile id "p1", the second photo
                // gets a path like "p1/2_<millis>.jpg", and only index 0 passes true as the last
                // CreatePhotoRequest argument.
                current.photoUris.forEachIndexed { index, uri ->
                    val storagePath = "$createdId/${index + 1}_${System.currentTimeMillis()}.jpg"
                    val bytes = compressImageToJpeg(getApplication(), uri, 1600, 86)
                    val upload = api.uploadProfilePhoto(
                        authorization = bearer,
                        bucket = "profile-photos",
                        path = storagePath,
                        body = bytes.toRequestBody("image/jpeg".toMediaType()),
                    )
                    // A path is recorded only after its upload succeeds, so rollback deletes only
                    // objects that exist.
                    if (!upload.isSuccessful) error("No se pudo subir la foto ${index + 1}.")
                    uploadedPaths += storagePath
                    api.createPhoto(
                        bearer,
                        CreatePhotoRequest(createdId, storagePath, index, index == 0),
                    )
                }

                if (current.interests.isNotEmpty()) {
                    // Interests are fetched only if some were chosen; labels must match exactly,
                    // and labels with no match are skipped without an error.
                    val availableInterests = api.fetchInterests(bearer)
                    current.interests
                        .mapNotNull { label -> availableInterests.firstOrNull { it.label == label }?.id }
                        .forEach { interestId ->
                            api.createUserInterest(bearer, UserInterestRequest(createdId, interestId))
                        }
                }

                // The filter string takes the "eq.<id>" form, so it targets only the newly created
                // profile.
                val activation = api.reactivateProfile(bearer, "eq.$createdId")
                if (!activation.isSuccessful) {
                    error("Supabase rechazó la activación del perfil; verifica que tenga al menos dos fotos.")
                }
            }.onSuccess {
                // The analytics event is sent only after every step, including activation, has
                // succeeded.
                Analytics.track(AnalyticsEvents.PROFILE_COMPLETED, mapOf("surface" to "onboarding"))
                _state.update { it.copy(isSaving = false, saved = true) }
            }.onFailure { error ->
                // Roll back the partially created profile and its uploaded photos.
                if (profileId != null) {
                    // Each cleanup call is wrapped in runCatching, so one failed deletion does not
                    // stop the photo deletions that follow.
                    runCatching { api.deleteMyProfileData("Bearer ${credentials.accessToken}") }
                }
                uploadedPaths.forEach { path ->
                    runCatching {
                        api.deleteStorageObject("Bearer ${credentials.accessToken}", "profile-photos", path)
                    }
                }
                // The text shown is the message from error() in the steps above, or a general
                // message when the exception has none.
                _state.update { it.copy(isSaving = false, errorMessage = error.message ?: "No se pudo guardar el perfil.") }
            }
        }
    }

    /**
     * Only the message changes; isSaving and saved are left as they were.
     */
    private fun fail(message: String) {
        _state.update { it.copy(errorMessage = message) }
    }
}
