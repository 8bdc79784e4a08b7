package com.ixvabex.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixvabex.app.core.model.PhotoEditorPolicy
import com.ixvabex.app.data.remote.SupabaseApiFactory
import com.ixvabex.app.data.session.SessionManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ProfileViewModel(application: Application) : AndroidViewModel(application) {
    private val api = SupabaseApiFactory.create()
    private val _state = MutableStateFlow(ProfileUiState())
    private var profileId: String? = null

    fun deletePhoto(photo: ProfilePhotoUi): Job = viewModelScope.launch {
        val session = SessionManager.current
        val id = profileId
        // Returns with no error message when the client, session or profile id is missing.
        if (api == null || session == null || id == null) return@launch
        // Counts the photos held in local state, not on the server. Deleting is refused at two or
        // fewer, so at least two remain.
        if (_state.value.photos.size <= 2) {
            _state.update {
                it.copy(
                    error = "Debes conservar al menos 2 fotos en tu perfil."
                )
            }
            return@launch
        }
        runCatching {
            val remaining = api.fetchPhotos(
                authorization = "Bearer ${session.accessToken}",
                profileIdFilter = "eq.$id"
            ).toMutableList()

            // Promote the lowest-positioned other photo before removing the current one.
            if (PhotoEditorPolicy.shouldPromoteReplacement(photo.isPrimary, remaining.size)) {
                // minBy throws when no other photo exists. runCatching turns that into the error
                // message and nothing is deleted.
                val replacement = remaining
                    .filterNot { it.id == photo.id }
                    .minBy { candidate -> candidate.position }
                val promotion = api.updatePhoto(
                    authorization = "Bearer ${session.accessToken}",
                    photoIdFilter = "eq.${replacement.id}",
                    payload = mapOf("is_primary" to true)
                )
                // Failing here stops the run before the delete call, so the current photo stays in
                // the profile.
                if (!promotion.isSuccessful) {
                    error("No se pudo elegir la nueva foto principal.")
                }
            }
            val deleted = api.deletePhoto(
                authorization = "Bearer ${session.accessToken}",
                photoIdFilter = "eq.${photo.id}"
            )
            if (!deleted.isSuccessful) {
                error("Supabase rechazó la eliminación de la foto.")
            }
            // The storage object is removed only after the row delete succeeded. If this fails,
            // the row is already gone but the photo list in state is not refreshed.
            val storageDeleted = api.deleteStorageObject(
                authorization = "Bearer ${session.accessToken}",
                bucket = "profile-photos",
                objectPath = photo.storagePath
            )
            if (!storageDeleted.isSuccessful) {
                error("La foto se quitó del perfil, pero no se pudo limpiar Storage.")
            }
            // Reloads from the server so a promoted replacement and the positions show as stored,
            // rather than patching the local list.
            api.fetchPhotos(
                authorization = "Bearer ${session.accessToken}",
                profileIdFilter = "eq.$id"
            ).toMutableList().map { dto -> dto.toUi(session.accessToken) }.orderedForEditor()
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

    fun setPrimaryPhoto(photo: ProfilePhotoUi): Job = viewModelScope.launch {
        val session = SessionManager.current ?: return@launch
        if (api == null) return@launch
        runCatching {
            val response = api.updatePhoto(
                authorization = "Bearer ${session.accessToken}",
                photoIdFilter = "eq.${photo.id}",
                payload = mapOf("is_primary" to true)
            )
            if (!response.isSuccessful) error("Supabase rechazó el cambio de foto principal.")
        }.onSuccess {
            // Patched locally without a refetch, leaving this photo as the only primary in state.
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
}
