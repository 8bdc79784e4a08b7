package com.ixvabex.app

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixvabex.app.core.media.compressImageToJpeg
import com.ixvabex.app.data.remote.CreateVerificationRequest
import com.ixvabex.app.data.remote.ReorderPhotoRequest
import com.ixvabex.app.data.remote.SupabaseApiFactory
import com.ixvabex.app.data.session.SessionManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

private const val MAX_PROFILE_PHOTOS = 6

class ProfileViewModel(application: Application) : AndroidViewModel(application) {
    private var profileId: String? = null
    private val api = SupabaseApiFactory.create()
    private val _state = MutableStateFlow(ProfileUiState())

    fun movePhoto(photo: ProfilePhotoUi, direction: Int) = viewModelScope.launch {
        // A missing session, api or profile exits silently without touching isSaving or error.
        val session = SessionManager.current ?: return@launch
        val remoteApi = api ?: return@launch
        if (profileId == null) return@launch
        val targetPosition = photo.position + direction
        // Positions must stay within 0..5. For example, position 5 with direction +1 gives 6 and
        // is ignored, while position 2 with direction -1 gives 1.
        if (targetPosition !in 0 until MAX_PROFILE_PHOTOS) return@launch

        _state.update { it.copy(isSaving = true, error = null) }
        runCatching {
            val response = remoteApi.reorderProfilePhoto(
                authorization = "Bearer ${session.accessToken}",
                request = ReorderPhotoRequest(photo.id, targetPosition)
            )
            check(response.isSuccessful) { "Supabase rechazó el reordenamiento de la foto." }
            // The photos are fetched again after the move so the list reflects the server's
            // resulting order instead of a locally guessed one.
            val photos = remoteApi.fetchPhotos(
                authorization = "Bearer ${session.accessToken}",
                profileIdFilter = "eq.$profileId"
            ).map { dto -> dto.toUi(session.accessToken) }
            photos.orderedForEditor()
        }.onSuccess { orderedPhotos ->
            _state.update { it.copy(isSaving = false, photos = orderedPhotos) }
        }.onFailure { error ->
            _state.update { it.copy(isSaving = false, error = error.message ?: "No se pudo reordenar la foto.") }
        }
    }

    fun requestVerification(uri: Uri) = viewModelScope.launch {
        val session = SessionManager.current ?: return@launch
        val remoteApi = api ?: return@launch
        val activeProfileId = profileId ?: return@launch
        _state.update { it.copy(isSaving = true, error = null) }
        runCatching {
            // The path groups evidence under the profile id and uses the current millis as the
            // file name, so repeated submissions get distinct objects.
            val evidencePath = "${activeProfileId}/${System.currentTimeMillis()}.jpg"
            val bytes = compressImageToJpeg(getApplication(), uri, maxDimension = 1400, quality = 82)
            val upload = remoteApi.uploadProfilePhoto(
                authorization = "Bearer ${session.accessToken}",
                bucket = "verification-evidence",
                path = evidencePath,
                body = bytes.toRequestBody("image/jpeg".toMediaType())
            )
            check(upload.isSuccessful) { "No se pudo subir la evidencia." }
            // If creating the request throws, the uploaded evidence object is deleted so the
            // bucket keeps no orphan file.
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
                        objectPath = evidencePath
                    )
                }
                // Rethrowing the original error makes the outer onFailure report the failed
                // request rather than any cleanup problem; cleanup failures are swallowed by their
                // own runCatching.
                throw error
            }
        }.onSuccess {
            // Status becomes pending only after both the upload and the request succeed.
            _state.update { it.copy(isSaving = false, verificationStatus = "pending") }
        }.onFailure { error ->
            _state.update { it.copy(isSaving = false, error = error.message ?: "No se pudo enviar la solicitud.") }
        }
    }

}
