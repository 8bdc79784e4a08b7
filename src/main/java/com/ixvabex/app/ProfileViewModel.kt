/*
 * Backs the profile-editing screen. It loads the signed-in user's remote profile into one
 * ProfileUiState flow and lets the form edit that state field by field. It then pushes edits,
 * photos, location, verification evidence, visibility and account actions to the Supabase API.
 * Every remote action reads SessionManager.current for the bearer token and needs the profile id
 * that only load stores, so calls made before load succeeds return early or post an error. Each
 * action runs in viewModelScope, sets a busy flag such as isSaving, isUploading or isExporting
 * where it has one, and ends by writing new data or an error message into the state. Photo changes
 * re-fetch the server's list sorted by position, except primary selection, which patches the local
 * list.
 */
package com.ixvabex.app

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixvabex.app.core.media.compressImageToJpeg
import com.ixvabex.app.core.model.DominicanProvinces
import com.ixvabex.app.core.model.PhotoEditorPolicy
import com.ixvabex.app.core.validation.AgeValidator
import com.ixvabex.app.data.remote.AccessibleProfileCardsRequest
import com.ixvabex.app.data.remote.CreatePhotoRequest
import com.ixvabex.app.data.remote.CreateVerificationRequest
import com.ixvabex.app.data.remote.DeviceTokenRegistrar
import com.ixvabex.app.data.remote.LocationUpsertRequest
import com.ixvabex.app.data.remote.RemoteInteractionExportDto
import com.ixvabex.app.data.remote.RemoteMatchDto
import com.ixvabex.app.data.remote.RemoteMessageDto
import com.ixvabex.app.data.remote.RemoteNotificationDto
import com.ixvabex.app.data.remote.RemotePhotoDto
import com.ixvabex.app.data.remote.RemotePreferencesDto
import com.ixvabex.app.data.remote.RemoteProfileDto
import com.ixvabex.app.data.remote.ReorderPhotoRequest
import com.ixvabex.app.data.remote.SupabaseApi
import com.ixvabex.app.data.remote.SupabaseApiFactory
import com.ixvabex.app.data.remote.UpdateProfileRequest
import com.ixvabex.app.data.remote.UserInterestRequest
import com.ixvabex.app.data.session.SecureSessionStore
import com.ixvabex.app.data.session.SessionManager
import java.time.Instant
import java.time.LocalDate
import kotlin.math.round
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Upper bound on photo slots. addPhoto refuses once this many photos exist and picks free
 * positions from 0 to one less than this value, and movePhoto accepts target positions only in
 * that same range.
 */
private const val MAX_PROFILE_PHOTOS = 6

/**
 * Owns one mutable state and exposes it read-only. Every write goes through _state.update, so
 * coroutines running at the same time each apply their change to the latest value.
 */
class ProfileViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * May be null, and each remote method checks it first. When it is null, load only clears
     * isLoading, and the other actions return silently or post a message.
     */
    private val api = SupabaseApiFactory.create()
    /**
     * Row id of the user's profile, set only by a successful load. The other remote actions use it
     * as the owner filter and stop early while it is null.
     */
    private var profileId: String? = null
    private val _state = MutableStateFlow(ProfileUiState())
    val state: StateFlow<ProfileUiState> = _state.asStateFlow()
    private val tokenStore = SecureSessionStore(application)

    /**
     * Loading starts as soon as the view model exists, and load always ends by setting isLoading
     * to false, whatever the outcome.
     */
    init {
        load()
    }

    /**
     * Each setter below rewrites one form field and clears error, so a message from a failed save
     * disappears once the user edits. Nothing is sent to the server until save.
     */
    fun updateName(value: String) = _state.update { it.copy(name = value, error = null) }
    /**
     * Keeps at most ten characters, the length of an ISO date such as 1990-05-12, which save later
     * parses with LocalDate.parse.
     */
    fun updateBirthDate(value: String) = _state.update { it.copy(birthDate = value.take(10), error = null) }
    fun updateProvince(value: String) = _state.update { it.copy(province = value, error = null) }
    fun updateGender(value: String) = _state.update { it.copy(gender = value.take(40), error = null) }
    fun updatePronouns(value: String) = _state.update { it.copy(pronouns = value.take(40), error = null) }
    fun updateMunicipality(value: String) = _state.update { it.copy(municipality = value.take(80), error = null) }
    fun updateOccupation(value: String) = _state.update { it.copy(occupation = value.take(100), error = null) }
    fun updateUniversity(value: String) = _state.update { it.copy(university = value.take(120), error = null) }
    fun updateInstagramUsername(value: String) = _state.update { it.copy(instagramUsername = value.take(40).removePrefix("@"), error = null) }
    fun updateSpotifyUrl(value: String) = _state.update { it.copy(spotifyUrl = value.take(240), error = null) }
    /**
     * Only the first eight labels are kept. save later maps them to interest ids.
     */
    fun updateInterests(value: List<String>) = _state.update { it.copy(interests = value.take(8), error = null) }
    /**
     * Rebuilds blockedProfiles from the server's block rows where this profile is the blocker. It
     * returns without any state change when the session, API or profile id is missing, and any
     * thrown error replaces the whole result with a message.
     */
    fun loadBlockedProfiles() = viewModelScope.launch {
        val session = SessionManager.current ?: return@launch
        val activeApi = api ?: return@launch
        val id = profileId ?: return@launch
        runCatching {
            val blocks = activeApi.fetchMyBlocks(
                authorization = "Bearer ${session.accessToken}",
                blockerProfileId = "eq.$id"
            )
            // One card request per block, so N blocks cost N extra calls. A block whose card list
            // comes back empty is dropped by mapNotNull rather than shown blank.
            blocks.mapNotNull { block ->
                activeApi.fetchAccessibleProfileCards(
                    authorization = "Bearer ${session.accessToken}",
                    request = AccessibleProfileCardsRequest(listOf(block.blockedProfileId))
                ).firstOrNull()?.let { BlockedProfileUi(it.id, it.displayName, it.province) }
            }
        }.onSuccess { blocks -> _state.update { it.copy(blockedProfiles = blocks, error = null) } }
            .onFailure { error -> _state.update { it.copy(error = error.message ?: "No se pudieron cargar los bloqueos.") } }
    }

    /**
     * Deletes the block row matching both this profile and the given id. A rejected response
     * becomes a failure through check, and on success that id is dropped from the local list
     * without re-fetching.
     */
    fun unblock(blockedProfileId: String) = viewModelScope.launch {
        val session = SessionManager.current ?: return@launch
        val currentApi = api ?: return@launch
        val currentProfileId = profileId ?: return@launch
        runCatching {
            currentApi.deleteBlock(
                authorization = "Bearer ${session.accessToken}",
                blockerProfileId = "eq.$currentProfileId",
                blockedProfileId = "eq.$blockedProfileId"
            ).also { check(it.isSuccessful) { "Supabase rechazó el desbloqueo." } }
        }.onSuccess {
            _state.update { current ->
                current.copy(
                    blockedProfiles = current.blockedProfiles.filterNot { it.id == blockedProfileId }
                )
            }
        }.onFailure { failure ->
            _state.update { it.copy(error = failure.message ?: "No se pudo desbloquear el perfil.") }
        }
    }

    /**
     * Shares only a rounded position. It needs coarse location permission, takes the freshest last
     * known fix from the enabled providers, reduces it to a grid key and upserts it with the
     * form's current province. locationShareError holds both failure and success text, so it shows
     * the status of the last attempt.
     */
    fun syncApproximateLocation() = viewModelScope.launch {
        val session = SessionManager.current ?: return@launch
        val currentApi = api ?: return@launch
        val currentProfileId = profileId ?: return@launch
        val app = getApplication<Application>()
        if (ContextCompat.checkSelfPermission(app, Manifest.permission.ACCESS_COARSE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            _state.update { it.copy(locationShareError = "Permiso de ubicación no concedido.") }
            return@launch
        }

        val locationManager = app.getSystemService(LocationManager::class.java)!!
        // getProviders(true) lists enabled providers only. No new fix is requested, so a device
        // with no cached location ends in the message below.
        val providers = locationManager.getProviders(true)
        // A provider whose lookup throws or returns null is skipped, and maxByOrNull on time keeps
        // the most recent fix among the rest.
        val coarseLocation = providers.asSequence()
            .mapNotNull { provider -> runCatching { locationManager.getLastKnownLocation(provider) }.getOrNull() }
            .maxByOrNull { it.time }
            ?: run {
                _state.update { it.copy(locationShareError = "No hay una ubicación aproximada disponible todavía.") }
                return@launch
            }

        // Snap to a 0.05-degree grid cell so only an approximate position is sent.
        val coarseGeohash = "${round(coarseLocation.latitude / 0.05).toInt()}:${round(coarseLocation.longitude / 0.05).toInt()}"
        // The key above is two rounded cell indexes. For example, latitude 18.47 and longitude
        // -69.93 divide to 369.4 and -1398.6 and are sent as 369:-1399.
        runCatching {
            // consentedAt is the current UTC instant in ISO-8601 form.
            currentApi.upsertLocation(
                authorization = "Bearer ${session.accessToken}",
                request = LocationUpsertRequest(
                    profileId = currentProfileId,
                    province = _state.value.province,
                    geohashPrefix = coarseGeohash,
                    consentedAt = Instant.now().toString()
                )
            )
        }.onSuccess {
            // Success also writes its text into locationShareError, replacing any earlier failure
            // message.
            _state.update {
                it.copy(locationShareError = "Ubicación aproximada actualizada; nunca se comparte tu punto exacto.")
            }
        }.onFailure { failure ->
            _state.update { it.copy(locationShareError = failure.message ?: "No se pudo actualizar la ubicación.") }
        }
    }

    fun updateBio(value: String) = _state.update { it.copy(bio = value, error = null) }
    fun updateIntent(value: String) = _state.update { it.copy(intent = value, error = null) }
    /**
     * Lets the screen post its own message through the same error field the remote actions use.
     */
    fun publishLocalError(message: String) = _state.update { it.copy(error = message) }

    /**
     * Fetches the profile whose owner filter matches the session user id and copies it into the
     * form. It returns a Job so callers can wait for or cancel the refresh.
     */
    fun load(): Job = viewModelScope.launch {
        val session = SessionManager.current
        if (api == null || session == null) {
            _state.update { it.copy(isLoading = false) }
            return@launch
        }

        runCatching {
            // Only the first row is used. An empty result leaves profileId null and reports that
            // no profile exists yet.
            api.fetchMyProfile("Bearer ${session.accessToken}", "eq.${session.userId}").firstOrNull()
        }.onSuccess { me ->
            if (me == null) {
                _state.update { it.copy(isLoading = false, error = "Todavía no tienes un perfil creado.") }
                return@onSuccess
            }

            // Stored before the photo and verification calls, so every later action can target
            // this profile.
            profileId = me.id

            // Each photo needs its own signed URL request, so this costs one call per photo. A
            // null photo list becomes empty.
            val photos = (me.photos ?: emptyList()).map { photo ->
                photo.toUi(token = session.accessToken)
            }.orderedForEditor()

            // A failed verification lookup just leaves the status empty.
            val verification = runCatching {
                // The first verification row returned supplies the status shown in the form.
                api.fetchVerificationRequests("Bearer ${session.accessToken}", "eq.${me.id}").firstOrNull()
            }.getOrNull()

            // Nullable text fields become empty strings so the form can edit them. On save,
            // gender, pronouns, municipality, occupation, university, Instagram and Spotify go
            // back as null when blank, but intent is sent as an empty string. Without a birth
            // date, birthYear 1995 becomes 1995-01-01.
            _state.update {
                it.copy(
                    isLoading = false,
                    name = me.displayName,
                    birthDate = me.birthDate ?: "${me.birthYear}-01-01",
                    province = me.province,
                    gender = me.gender ?: "",
                    pronouns = me.pronouns ?: "",
                    municipality = me.municipality ?: "",
                    occupation = me.occupation ?: "",
                    university = me.university ?: "",
                    instagramUsername = me.instagramUsername ?: "",
                    spotifyUrl = me.spotifyUrl ?: "",
                    bio = me.bio,
                    intent = me.intent ?: "",
                    interests = (me.userInterests ?: emptyList()).mapNotNull { it.interest?.label },
                    isVerified = me.isVerified,
                    isActive = me.isActive,
                    verificationStatus = verification?.status,
                    photos = photos,
                    error = null
                )
            }
        }.onFailure { error ->
            _state.update {
                // Reached only when the profile fetch throws. Code in the onSuccess block above
                // runs after runCatching and is not covered by it.
                it.copy(
                    isLoading = false,
                    error = error.message ?: "No se pudo cargar tu perfil."
                )
            }
        }
    }

    /**
     * Shows or hides the profile through the reactivate or deactivate endpoint, chosen by active.
     * It mirrors the requested value into isActive only after a successful response.
     */
    fun setActive(active: Boolean): Job = viewModelScope.launch {
        val session = SessionManager.current
        val activeApi = api
        val currentProfileId = profileId

        // Unlike load, missing prerequisites here produce a visible message instead of a silent
        // return.
        if (activeApi == null || session == null || currentProfileId == null) {
            _state.update { it.copy(error = "No se puede cambiar la visibilidad sin conexión a Supabase.") }
            return@launch
        }

        _state.update { it.copy(isSaving = true, error = null) }

        runCatching {
            val bearer = "Bearer ${session.accessToken}"
            val filter = "eq.$currentProfileId"
            val response = if (active) {
                activeApi.reactivateProfile(
                    authorization = bearer,
                    profileId = filter
                )
            } else {
                activeApi.deactivateProfile(
                    authorization = bearer,
                    profileId = filter
                )
            }

            // A non-2xx response throws through error(), so onFailure shows the message built
            // here. The reactivation text asks for 2 to 6 photos, the same bounds that addPhoto
            // and deletePhoto enforce locally.
            if (!response.isSuccessful) {
                error(
                    if (active) {
                        "No se pudo volver a mostrar el perfil. Comprueba que tengas entre 2 y 6 fotos."
                    } else {
                        "No se pudo ocultar el perfil."
                    }
                )
            }
        }.onSuccess {
            _state.update {
                it.copy(
                    isSaving = false,
                    isActive = active
                )
            }
        }.onFailure { throwable ->
            _state.update {
                it.copy(
                    isSaving = false,
                    error = throwable.message ?: "No se pudo cambiar la visibilidad del perfil."
                )
            }
        }
    }

    // Checks the profile form, sends the profile and its interests to the server,
    // then reports success or the error message through the UI state.
    fun save(onSuccess: () -> Unit) = viewModelScope.launch {
        // The form is read once, so edits made while this save runs are not part of the request.
        val form = _state.value
        val session = SessionManager.current
        val validBirthDate = runCatching { LocalDate.parse(form.birthDate) }.getOrNull()
        // All four checks must pass. For example, a trimmed name of 81 characters, or a date typed
        // as 1990/05/12 that LocalDate.parse rejects, fails the whole form with one message.
        val validProfile = form.name.trim().length in 1..80 &&
            validBirthDate != null &&
            AgeValidator.isAdult(validBirthDate) &&
            DominicanProvinces.contains(form.province)
        if (!validProfile) {
            _state.update { it.copy(error = "Completa una fecha válida, nombre y una provincia válida de República Dominicana.") }
            return@launch
        }
        val currentApi = api
        val currentId = profileId
        // Validation runs before these checks, so an invalid form shows the form message even when
        // there is no session.
        if (currentApi == null || session == null || currentId == null) {
            _state.update { it.copy(error = "No hay un perfil remoto disponible para editar.") }
            return@launch
        }
        // save uses isLoading, not isSaving, as its busy flag.
        _state.update { it.copy(isLoading = true, error = null) }
        runCatching {
            val bearer = "Bearer ${session.accessToken}"
            val equalFilter = "eq.$currentId"
            // validBirthDate is non-null here because validProfile required it. Both its year and
            // its ISO text are sent, and the optional fields go as null when blank.
            currentApi.updateProfile(bearer, equalFilter, UpdateProfileRequest(form.name.trim(), validBirthDate.year, validBirthDate.toString(), form.province.trim(), form.bio.trim(), form.intent.trim(), form.gender.trim().ifBlank { null }, form.pronouns.trim().ifBlank { null }, form.municipality.trim().ifBlank { null }, form.occupation.trim().ifBlank { null }, form.university.trim().ifBlank { null }, form.instagramUsername.trim().ifBlank { null }, form.spotifyUrl.trim().ifBlank { null }))
            // Interests are replaced, not merged. Every row for this profile is deleted, then the
            // chosen labels are re-created with one insert per id.
            val deleteInterests = currentApi.deleteUserInterests(bearer, equalFilter)
            // Checked before the catalog fetch, so a refused delete stops the save after the
            // profile update was already sent.
            if (!deleteInterests.isSuccessful) error("Supabase rechazó la actualización de intereses.")
            val available = currentApi.fetchInterests(bearer)
            // Labels are matched exactly against the fetched catalog. A label with no catalog
            // entry is skipped without error.
            form.interests.mapNotNull { label -> available.firstOrNull { it.label == label }?.id }.forEach { interestId ->
                currentApi.createUserInterest(bearer, UserInterestRequest(currentId, interestId))
            }
        }.onSuccess {
            // isLoading is cleared before onSuccess runs, and onSuccess never runs when any step
            // threw.
            _state.update { it.copy(isLoading = false) }
            onSuccess()
        }.onFailure { error ->
            _state.update { it.copy(isLoading = false, error = error.message ?: "No se pudo guardar el perfil.") }
        }
    }

    /**
     * Uploads a compressed JPEG into the profile-photos bucket, records it as a photo row, then
     * reloads the photo list. The path's folder is the profile id, and the file name carries the
     * slot number plus one and the upload time.
     */
    fun addPhoto(uri: Uri): Job = viewModelScope.launch {
        val session = SessionManager.current
        val currentProfileId = profileId
        if (api == null || session == null || currentProfileId == null) return@launch
        // The count check uses the local list, which is whatever load or the last photo action
        // stored.
        if (_state.value.photos.size >= MAX_PROFILE_PHOTOS) {
            _state.update { it.copy(error = "Puedes tener un máximo de $MAX_PROFILE_PHOTOS fotos.") }
            return@launch
        }

        _state.update { it.copy(isUploading = true, error = null) }
        runCatching {
            // First slot position not taken by any current photo
            val position = (0 until MAX_PROFILE_PHOTOS).firstOrNull { candidate ->
                _state.value.photos.none { it.position == candidate }
            } ?: error("No hay espacio disponible para otra foto.")
            // With photos at positions 0, 1 and 3, slot 2 is chosen and the path ends in
            // 3_<time>.jpg. The millisecond time makes paths for the same slot differ across
            // uploads.
            val objectPath = "$currentProfileId/${position + 1}_${System.currentTimeMillis()}.jpg"
            // 1600 and 86 are passed as the size limit and quality, matching the named arguments
            // maxDimension and quality used in requestVerification.
            val bytes = compressImageToJpeg(getApplication(), uri, 1600, 86)
                .toRequestBody("image/jpeg".toMediaType())
            val auth = "Bearer ${session.accessToken}"

            val uploadResponse = api.uploadProfilePhoto(auth, "profile-photos", objectPath, bytes)
            // An upload failure stops here, before any photo row exists, so nothing needs cleaning
            // up.
            if (!uploadResponse.isSuccessful) error("No se pudo subir la foto.")

            runCatching {
                // The first photo added to an empty list becomes primary.
                api.createPhoto(
                    authorization = auth,
                    request = CreatePhotoRequest(
                        profileId = currentProfileId,
                        storagePath = objectPath,
                        position = position,
                        isPrimary = _state.value.photos.isEmpty()
                    )
                )
            }.onFailure { error ->
                // Remove the uploaded object when the photo record could not be created
                runCatching { api.deleteStorageObject(auth, "profile-photos", objectPath) }
                // Rethrowing after the cleanup attempt keeps the original error as the reported
                // failure, whether or not the delete worked.
                throw error
            }

            // Re-fetching rather than appending keeps positions and primary flags exactly as the
            // server stored them.
            val saved = api.fetchPhotos(auth, "eq.$currentProfileId")
                .map { it.toUi(session.accessToken) }
            saved.orderedForEditor()
        }.onSuccess { photos ->
            _state.update { it.copy(isUploading = false, photos = photos) }
        }.onFailure { error ->
            _state.update { it.copy(isUploading = false, error = error.message ?: "No se pudo agregar la foto.") }
        }
    }

    /**
     * Desactiva el perfil remoto y, si lo consigue, llama a [onFinished].
     */
    fun deactivate(onFinished: () -> Unit): Job = viewModelScope.launch {
        val session = SessionManager.current
        val id = profileId
        if (api == null || session == null || id == null) {
            _state.update {
                it.copy(error = "No se puede desactivar el perfil sin una sesión remota.")
            }
            return@launch
        }
        // isSaving is cleared on both outcomes below. Unlike setActive(false), the success path
        // leaves isActive as it was and hands any follow-up to onFinished.
        _state.update { it.copy(isSaving = true, error = null) }
        val result = runCatching {
            val response = api.deactivateProfile("Bearer ${session.accessToken}", "eq.$id")
            // A non-2xx response throws here, and runCatching turns its message into error.
            check(response.isSuccessful) {
                "Supabase rechazó la desactivación del perfil."
            }
        }
        if (result.isSuccess) {
            _state.update { it.copy(isSaving = false) }
            // Runs after isSaving is reset and only on success.
            onFinished()
        }
        result.onFailure { error ->
            _state.update {
                it.copy(
                    isSaving = false,
                    error = error.message ?: "No se pudo desactivar el perfil."
                )
            }
        }
    }

    /**
     * Elimina la cuenta mediante la Edge Function delete-account y, si lo consigue,
     * borra el token local del dispositivo y llama a [onFinished].
     */
    fun deleteAccountData(onFinished: () -> Unit): Job = viewModelScope.launch {
        val session = SessionManager.current
        if (api == null || session == null) {
            _state.update { it.copy(error = "No se puede eliminar la cuenta sin conexión a Supabase.") }
            return@launch
        }
        _state.update { it.copy(isSaving = true, error = null) }
        val result = runCatching {
            val functionUrl = "https://project-ref.example".trimEnd('/') + "/functions/v1/delete-account"
            val response = api.deleteAccountCompletely(functionUrl, "Bearer ${session.accessToken}")
            // The message includes the HTTP status code, so a rejected call shows which code the
            // function returned.
            check(response.isSuccessful) {
                "La Edge Function delete-account rechazó la eliminación (${response.code()}). " +
                    "No se aplicó ningún borrado parcial; verifica el despliegue y vuelve a intentarlo."
            }
        }
        if (result.isSuccess) {
            // The local device token for this user is cleared only after the server confirmed
            // deletion, and before onFinished runs.
            DeviceTokenRegistrar.clearLocal(getApplication(), session.userId)
            _state.update { it.copy(isSaving = false) }
            onFinished()
        }
        result.onFailure { error ->
            _state.update {
                it.copy(
                    isSaving = false,
                    error = error.message ?: "No se pudo eliminar la cuenta."
                )
            }
        }
    }

          // Gathers the signed-in user's profile, preferences, interactions, matches, messages and
          // notifications from the remote API and passes the result on as JSON text.
          fun exportData(
            onReady: (String) -> Unit,
        ): Job =
            viewModelScope.launch {
                val session = SessionManager.current
                if (api == null || session == null) {
                    _state.update { it.copy(error = "No se puede exportar sin conexión a Supabase.") }
                    return@launch
                }

                // isExporting stays true through every request below, which run one after another.
                _state.update { it.copy(isExporting = true, error = null) }
                val result = runCatching {
                    val authHeader = "Bearer ${session.accessToken}"
                    // A missing profile aborts the export with the same message load shows.
                    val profile = api.fetchMyProfile(authHeader, "eq.${session.userId}").firstOrNull()
                        ?: error("Todavía no tienes un perfil creado.")
                    val preferences = api.fetchPreferences(authHeader, "eq.${profile.id}").firstOrNull()
                    val notificationPreferences = api.fetchNotificationPreferences(authHeader, "eq.${profile.id}").firstOrNull()
                    val likes = api.fetchMyLikesForExport(authHeader, "eq.${profile.id}")
                    val passes = api.fetchMyPassesForExport(authHeader, "eq.${profile.id}")
                    // The filter lists two conditions, so matches where the user is on either side
                    // are included.
                    val matches = api.fetchMyMatchesForExport(authHeader, "(profile_a.eq.${profile.id},profile_b.eq.${profile.id})")
                    // Conversations take no profile filter here. Each one's messages are fetched
                    // separately below, one request per conversation.
                    val conversations = api.fetchMyConversationsForExport(authHeader)
                    // Notifications are capped at 1,000 rows in this export.
                    val notifications = api.fetchNotifications(authHeader, "eq.${profile.id}", limit = 1_000)
                    val blocks = api.fetchBlockedProfileIds(authHeader)
                    // associate keys the messages by conversation id, and a repeated id keeps only
                    // the last fetched list.
                    val messagesByConversation = conversations.associate { conversation ->
                        conversation.id to api.fetchConversationMessagesForExport(authHeader, "eq.${conversation.id}")
                    }

                    // The document is built only after every fetch has succeeded, so any failed
                    // call shows an error and onReady is not called. toString(2) pretty-prints it
                    // with two-space indentation.
                    JSONObject().apply {
                        put("format", "ixvabex-account-export-v1")
                        put("exported_at", Instant.now().toString())
                        put(
                            "account",
                            JSONObject().apply {
                                put("auth_user_id", session.userId)
                                // Absent values are written as JSONObject.NULL, so the key still
                                // appears with a JSON null rather than being left out.
                                put("email", session.email ?: JSONObject.NULL)
                            },
                        )
                        put("profile", profile.toExportJson())
                        put("preferences", preferences?.toExportJson() ?: JSONObject.NULL)
                        put(
                            "notification_preferences",
                            notificationPreferences?.let { prefs ->
                                JSONObject().apply {
                                    put("matches_enabled", prefs.matchesEnabled)
                                    put("messages_enabled", prefs.messagesEnabled)
                                    put("interests_enabled", prefs.interestsEnabled)
                                }
                            } ?: JSONObject.NULL,
                        )
                        put("likes", likes.toInteractionsJson())
                        put("passes", passes.toInteractionsJson())
                        put("matches", matches.toMatchesJson())
                        put("notifications", notifications.toNotificationsJson())
                        put("blocked_profile_ids", JSONArray().apply { blocks.forEach { put(it) } })
                        put("conversations", JSONArray().apply {
                            conversations.forEach { conversation ->
                                put(JSONObject().apply {
                                    put("id", conversation.id)
                                    put("match_id", conversation.matchId)
                                    put("created_at", conversation.createdAt)
                                    // A missing map entry becomes an empty messages array.
                                    put("messages", messagesByConversation[conversation.id].orEmpty().toMessagesJson())
                                })
                            }
                        })
                    }.toString(2)
                }

                result.onSuccess { json ->
                    _state.update { it.copy(isExporting = false) }
                    // onReady receives the JSON text after isExporting is cleared, and saving or
                    // sharing it is left to the caller.
                    onReady(json)
                }.onFailure { error ->
                    _state.update {
                        it.copy(
                            isExporting = false,
                            error = error.message ?: "No se pudieron exportar tus datos.",
                        )
                    }
                }
            }

    /**
     * Removes a photo in up to three server steps: promoting a new primary if needed, deleting the
     * row, then deleting the stored file. It then reloads the list.
     */
    fun deletePhoto(photo: ProfilePhotoUi): Job = viewModelScope.launch {
        val session = SessionManager.current
        val id = profileId
        if (api == null || session == null || id == null) return@launch
        // At least two photos must remain. With three photos one delete is allowed, leaving two,
        // and the next delete is refused.
        if (_state.value.photos.size <= 2) {
            _state.update {
                it.copy(
                    error = "Debes conservar al menos 2 fotos en tu perfil."
                )
            }
            return@launch
        }
        runCatching {
            // The server's current list, not the local one, decides the replacement.
            val remaining = api.fetchPhotos(
                authorization = "Bearer ${session.accessToken}",
                profileId = "eq.$id"
            )

            // Promote the lowest-positioned other photo before removing the current one.
            if (PhotoEditorPolicy.shouldPromoteReplacement(photo.isPrimary, remaining.size)) {
                // With the primary at position 0 and other photos at 2 and 4, the photo at 2 is
                // marked primary.
                val replacement = remaining
                    .filterNot { it.id == photo.id }
                    .minBy { candidate -> candidate.position }
                val promotion = api.updatePhoto(
                    authorization = "Bearer ${session.accessToken}",
                    photoId = "eq.${replacement.id}",
                    request = mapOf("is_primary" to true)
                )
                if (!promotion.isSuccessful) {
                    error("No se pudo elegir la nueva foto principal.")
                }
            }
            // The row is deleted only after the promotion, so a failed promotion leaves the photo
            // in place.
            val deleted = api.deletePhoto(
                authorization = "Bearer ${session.accessToken}",
                photoId = "eq.${photo.id}"
            )
            if (!deleted.isSuccessful) {
                error("Supabase rechazó la eliminación de la foto.")
            }
            // The file is removed only after its row is gone. If this step fails, onFailure shows
            // its message and the photo list in state is not reloaded.
            val storageDeleted = api.deleteStorageObject(
                authorization = "Bearer ${session.accessToken}",
                bucket = "profile-photos",
                path = photo.storagePath
            )
            if (!storageDeleted.isSuccessful) {
                error("La foto se quitó del perfil, pero no se pudo limpiar Storage.")
            }
            api.fetchPhotos(
                authorization = "Bearer ${session.accessToken}",
                profileId = "eq.$id"
            ).map { dto -> dto.toUi(session.accessToken) }.orderedForEditor()
        }.onSuccess { photos ->
            _state.update {
                it.copy(
                    photos = photos
                )
            }
        }.onFailure { error ->
            _state.update { it.copy(error = error.message ?: "No se pudo eliminar la foto.") }
        }
    }

    /**
     * Marks one photo primary on the server, then updates flags locally without re-fetching: the
     * chosen id gets true and every other photo false. Unlike the other photo actions, it does not
     * need profileId.
     */
    fun setPrimaryPhoto(photo: ProfilePhotoUi): Job = viewModelScope.launch {
        val session = SessionManager.current ?: return@launch
        if (api == null) return@launch
        runCatching {
            val response = api.updatePhoto(
                authorization = "Bearer ${session.accessToken}",
                photoId = "eq.${photo.id}",
                request = mapOf("is_primary" to true)
            )
            if (!response.isSuccessful) error("Supabase rechazó el cambio de foto principal.")
        }.onSuccess {
            _state.update { current ->
                current.copy(
                    photos = current.photos.map { candidate ->
                        candidate.copy(isPrimary = candidate.id == photo.id)
                    }
                )
            }
        }.onFailure { error ->
            _state.update { it.copy(error = error.message ?: "No se pudo cambiar la foto principal.") }
        }
    }

    /**
     * Asks the server to place the photo at its position plus direction; for example, position 2
     * with direction -1 targets 1. Targets outside 0 until MAX_PROFILE_PHOTOS return without any
     * request or state change.
     */
    fun movePhoto(photo: ProfilePhotoUi, direction: Int) = viewModelScope.launch {
        val session = SessionManager.current ?: return@launch
        val remoteApi = api ?: return@launch
        if (profileId == null) return@launch
        val targetPosition = photo.position + direction
        if (targetPosition !in 0 until MAX_PROFILE_PHOTOS) return@launch

        _state.update { it.copy(isSaving = true, error = null) }
        runCatching {
            val response = remoteApi.reorderProfilePhoto(
                authorization = "Bearer ${session.accessToken}",
                request = ReorderPhotoRequest(photo.id, targetPosition)
            )
            check(response.isSuccessful) { "Supabase rechazó el reordenamiento de la foto." }
            // The whole list is reloaded so every photo's position reflects what the server stored
            // after the move.
            val photos = remoteApi.fetchPhotos(
                authorization = "Bearer ${session.accessToken}",
                profileId = "eq.$profileId"
            ).map { dto -> dto.toUi(session.accessToken) }
            photos.orderedForEditor()
        }.onSuccess { orderedPhotos ->
            _state.update { it.copy(isSaving = false, photos = orderedPhotos) }
        }.onFailure { error ->
            _state.update { it.copy(isSaving = false, error = error.message ?: "No se pudo reordenar la foto.") }
        }
    }

    /**
     * Uploads a JPEG to the verification-evidence bucket, then creates a verification request that
     * points at that path. On success, verificationStatus becomes pending locally without
     * reloading.
     */
    fun requestVerification(uri: Uri) = viewModelScope.launch {
        val session = SessionManager.current ?: return@launch
        val remoteApi = api ?: return@launch
        val activeProfileId = profileId ?: return@launch
        _state.update { it.copy(isSaving = true, error = null) }
        runCatching {
            val evidencePath = "${activeProfileId}/${System.currentTimeMillis()}.jpg"
            // Evidence is compressed with smaller limits than profile photos: 1400 and 82 instead
            // of 1600 and 86.
            val bytes = compressImageToJpeg(getApplication(), uri, maxDimension = 1400, quality = 82)
            val upload = remoteApi.uploadProfilePhoto(
                authorization = "Bearer ${session.accessToken}",
                bucket = "verification-evidence",
                path = evidencePath,
                body = bytes.toRequestBody("image/jpeg".toMediaType())
            )
            check(upload.isSuccessful) { "No se pudo subir la evidencia." }
            // Only the request creation is guarded here, since an upload failure already stopped
            // at the check above with nothing stored.
            try {
                remoteApi.createVerificationRequest(
                    authorization = "Bearer ${session.accessToken}",
                    request = CreateVerificationRequest(activeProfileId, evidencePath)
                )
            } catch (error: Throwable) {
                // Remove the uploaded evidence when the request could not be created.
                runCatching {
                    remoteApi.deleteStorageObject(
                        authorization = "Bearer ${session.accessToken}",
                        bucket = "verification-evidence",
                        path = evidencePath
                    )
                }
                // The original error is rethrown after the cleanup attempt, so a failed delete
                // never hides it.
                throw error
            }
        }.onSuccess {
            _state.update { it.copy(isSaving = false, verificationStatus = "pending") }
        }.onFailure { error ->
            _state.update { it.copy(isSaving = false, error = error.message ?: "No se pudo enviar la solicitud.") }
        }
    }

    // Signs the photo's storage path; a relative signed URL is resolved against the backend base URL.
    private suspend fun RemotePhotoDto.toUi(token: String): ProfilePhotoUi {
        // Any failure, or a null API, gives an empty string instead of throwing, so one unsigned
        // photo does not fail the whole list.
        val signedUrl = runCatching {
            api?.createSignedUrl("Bearer $token", "profile-photos", storagePath)?.signedUrl.orEmpty()
        }.getOrDefault("")
        // A value beginning with http is used as is. Anything else, such as a path starting with a
        // slash, is appended to the fixed base URL after trailing slashes are trimmed from that
        // base.
        return ProfilePhotoUi(id, storagePath, if (signedUrl.startsWith("http")) signedUrl else "${"https://backend.example".trimEnd('/')}$signedUrl", position, isPrimary)
    }

    /**
     * Sorts by slot number only. sortedBy is stable, so photos sharing a position keep their
     * fetched order.
     */
    private fun List<ProfilePhotoUi>.orderedForEditor() = sortedBy { it.position }

    /**
     * Export form of the profile, with snake_case keys and null optional fields written as JSON
     * null. Photos are listed with their storage paths rather than signed URLs, and interests by
     * label only.
     */
    private fun RemoteProfileDto.toExportJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("display_name", displayName)
        put("birth_date", birthDate ?: JSONObject.NULL)
        put("birth_year", birthYear)
        put("province", province)
        put("municipality", municipality ?: JSONObject.NULL)
        put("gender", gender ?: JSONObject.NULL)
        put("pronouns", pronouns ?: JSONObject.NULL)
        put("occupation", occupation ?: JSONObject.NULL)
        put("university", university ?: JSONObject.NULL)
        put("instagram_username", instagramUsername ?: JSONObject.NULL)
        put("spotify_url", spotifyUrl ?: JSONObject.NULL)
        put("bio", bio)
        put("intent", intent ?: JSONObject.NULL)
        put("is_verified", isVerified)
        put("photos", JSONArray().apply {
            photos.orEmpty().forEach { photo ->
                put(JSONObject().apply {
                    put("id", photo.id)
                    put("storage_path", photo.storagePath)
                    put("position", photo.position)
                    put("is_primary", photo.isPrimary)
                })
            }
        })
        put("interests", JSONArray().apply {
            userInterests.orEmpty().mapNotNull { it.interest?.label }.forEach { put(it) }
        })
    }

    /**
     * Preference filters as stored, with unset optional ones written as JSON null.
     */
    private fun RemotePreferencesDto.toExportJson(): JSONObject = JSONObject().apply {
        put("min_age", minAge)
        put("max_age", maxAge)
        put("max_distance_km", maxDistanceKm)
        put("preferred_gender", preferredGender ?: JSONObject.NULL)
        put("preferred_intent", preferredIntent ?: JSONObject.NULL)
        put("preferred_province", preferredProvince ?: JSONObject.NULL)
        put("preferred_interest", preferredInterest ?: JSONObject.NULL)
        put("verified_only", verifiedOnly)
    }

    /**
     * Used for both likes and passes, which share one row shape.
     */
    private fun List<RemoteInteractionExportDto>.toInteractionsJson(): JSONArray = JSONArray().apply {
        forEach { interaction ->
            put(JSONObject().apply {
                put("from_profile_id", interaction.fromProfileId)
                put("to_profile_id", interaction.toProfileId)
                put("is_special", interaction.isSpecial)
                put("created_at", interaction.createdAt)
            })
        }
    }

    /**
     * Each match is written with both profile ids, so the user's own id appears on one of the two
     * sides.
     */
    private fun List<RemoteMatchDto>.toMatchesJson(): JSONArray = JSONArray().apply {
        forEach { match ->
            put(JSONObject().apply {
                put("id", match.id)
                put("profile_a", match.profileA)
                put("profile_b", match.profileB)
                put("status", match.status)
                put("created_at", match.createdAt)
            })
        }
    }

    /**
     * Each message keeps its reply link and read time, written as JSON null when absent.
     */
    private fun List<RemoteMessageDto>.toMessagesJson(): JSONArray = JSONArray().apply {
        forEach { message ->
            put(JSONObject().apply {
                put("id", message.id)
                put("conversation_id", message.conversationId)
                put("sender_profile_id", message.senderProfileId)
                put("body", message.body)
                put("message_type", message.messageType)
                put("reply_to_message_id", message.replyToMessageId ?: JSONObject.NULL)
                put("created_at", message.createdAt)
                put("read_at", message.readAt ?: JSONObject.NULL)
            })
        }
    }

    private fun List<RemoteNotificationDto>.toNotificationsJson(): JSONArray = JSONArray().apply {
        forEach { notification ->
            put(JSONObject().apply {
                put("id", notification.id)
                put("kind", notification.kind)
                // The payload text is parsed into a nested object. Malformed text throws
                // JSONException, which fails the whole export through the runCatching in
                // exportData.
                put("payload", JSONObject(notification.payload.orEmpty()))
                put("read_at", notification.readAt ?: JSONObject.NULL)
                put("created_at", notification.createdAt)
            })
        }
    }

}
