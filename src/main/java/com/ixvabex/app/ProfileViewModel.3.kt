package com.ixvabex.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixvabex.app.data.remote.SupabaseApiFactory
import com.ixvabex.app.data.session.SessionManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ProfileViewModel(application: Application) : AndroidViewModel(application) {

    private val api = SupabaseApiFactory.create()
    private val _state = MutableStateFlow(ProfileUiState())
    val state: StateFlow<ProfileUiState> = _state.asStateFlow()
    /**
     * Set only when load finds a profile. Until then setActive refuses to run.
     */
    private var profileId: String? = null

    fun load(): Job = viewModelScope.launch {
        val session = SessionManager.current
        // With no client or session, loading just stops. No error is shown.
        if (api == null || session == null) {
            _state.update { it.copy(isLoading = false) }
            return@launch
        }

        runCatching {
            // Only the first matching row is used. No row means no profile yet.
            api.fetchMyProfile("Bearer ${session.accessToken}", "eq.${session.userId}").firstOrNull()
        }.onSuccess { me ->
            if (me == null) {
                _state.update { it.copy(isLoading = false, errorMessage = "Todavía no tienes un perfil creado.") }
                return@onSuccess
            }

            profileId = me.id

            val photos = (me.photos ?: emptyList()).map { photo ->
                photo.toUi(accessToken = session.accessToken)
            }.orderedForEditor()

            // A failed verification lookup just leaves the status empty.
            val verification = runCatching {
                api.fetchVerificationRequests("Bearer ${session.accessToken}", "eq.${me.id}").firstOrNull()
            }.getOrNull()

            _state.update {
                it.copy(
                    isLoading = false,
                    displayName = me.displayName,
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
                    errorMessage = null
                )
            }
        }.onFailure { error ->
            _state.update {
                it.copy(
                    isLoading = false,
                    errorMessage = error.message ?: "No se pudo cargar tu perfil."
                )
            }
        }
    }

    fun setActive(active: Boolean): Job = viewModelScope.launch {
        val session = SessionManager.current
        // Copied into locals so the null checks below smart-cast and the coroutine keeps the same
        // values even if a later load replaces profileId.
        val activeApi = api
        val currentProfileId = profileId

        if (activeApi == null || session == null || currentProfileId == null) {
            _state.update { it.copy(errorMessage = "No se puede cambiar la visibilidad sin conexión a Supabase.") }
            return@launch
        }

        // Clears any earlier error so a stale message does not outlive this attempt.
        _state.update { it.copy(isSaving = true, errorMessage = null) }

        runCatching {
            val bearer = "Bearer ${session.accessToken}"
            val filter = "eq.$currentProfileId"
            val response = if (active) {
                activeApi.reactivateProfile(
                    authorization = bearer,
                    profileIdFilter = filter
                )
            } else {
                activeApi.deactivateProfile(
                    authorization = bearer,
                    profileIdFilter = filter
                )
            }

            // A non-success HTTP response does not throw by itself. error() turns it into a
            // failure so onFailure shows the message and isActive stays unchanged.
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
            // isActive changes only after the server accepts the request. isSaving is cleared on
            // both outcomes.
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
                    errorMessage = throwable.message ?: "No se pudo cambiar la visibilidad del perfil."
                )
            }
        }
    }

}
