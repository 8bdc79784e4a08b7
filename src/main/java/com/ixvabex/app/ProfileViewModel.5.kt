package com.ixvabex.app

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixvabex.app.core.media.compressImageToJpeg
import com.ixvabex.app.data.remote.CreatePhotoRequest
import com.ixvabex.app.data.remote.SupabaseApiFactory
import com.ixvabex.app.data.session.SessionManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

private const val MAX_PHOTOS = 6

class ProfileViewModel(application: Application) : AndroidViewModel(application) {
    private var profileId: String? = null
    private val api = SupabaseApiFactory.create()

    private val _state = MutableStateFlow(ProfileUiState())

    fun addPhoto(uri: Uri): Job = viewModelScope.launch {
        val session = SessionManager.current
        // Copying profileId into a local keeps one value for the whole upload.
        val currentProfileId = profileId
        if (api == null || session == null || currentProfileId == null) return@launch
        // A full set fails before any upload with a message, without setting isUploading.
        if (_state.value.photos.size >= MAX_PHOTOS) {
            _state.update { it.copy(errorMessage = "Puedes tener un máximo de $MAX_PHOTOS fotos.") }
            return@launch
        }

        _state.update { it.copy(isUploading = true, errorMessage = null) }
        runCatching {
            // First slot position not taken by any current photo
            val position = (0 until MAX_PHOTOS).firstOrNull { candidate ->
                _state.value.photos.none { it.position == candidate }
            } ?: error("No hay espacio disponible para otra foto.")
            // The file name is 1-based while position is 0-based. Slot 0 of profile "abc" gives
            // "abc/1_<millis>.jpg", and the timestamp keeps re-uploads to the same slot on
            // distinct paths.
            val objectPath = "$currentProfileId/${position + 1}_${System.currentTimeMillis()}.jpg"
            val bytes = compressImageToJpeg(getApplication(), uri, 1600, 86)
                .toRequestBody("image/jpeg".toMediaType())
            val auth = "Bearer ${session.accessToken}"

            val uploadResponse = api.uploadProfilePhoto(auth, "profile-photos", objectPath, bytes)
            if (!uploadResponse.isSuccessful) error("No se pudo subir la foto.")

            // If the record insert fails, the uploaded object is deleted and the original error is
            // rethrown. A failed delete is swallowed so it cannot hide that error, and the outer
            // onFailure shows its message.
            runCatching {
                api.createPhoto(
                    auth = auth,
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
                throw error
            }

            // The list is re-read from the server after the insert, so the state holds the stored
            // rows, not a local guess.
            val saved = api.fetchPhotos(auth, "eq.$currentProfileId")
                .map { it.toUi(session.accessToken) }
            orderedForEditor(saved)
        }.onSuccess { photos ->
            _state.update { it.copy(isUploading = false, photos = photos) }
        }.onFailure { error ->
            _state.update { it.copy(isUploading = false, errorMessage = error.message ?: "No se pudo agregar la foto.") }
        }
    }

}
