package com.ixvabex.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixvabex.app.core.model.dominicanProvinces
import com.ixvabex.app.core.validation.AgeValidator
import com.ixvabex.app.data.remote.SupabaseApi
import com.ixvabex.app.data.remote.SupabaseApiFactory
import com.ixvabex.app.data.remote.UpdateProfileRequest
import com.ixvabex.app.data.remote.UserInterestRequest
import com.ixvabex.app.data.session.SessionManager
import java.time.LocalDate
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ProfileViewModel(application: Application) : AndroidViewModel(application) {
    private val api = SupabaseApiFactory.create()
    private val _state = MutableStateFlow(ProfileUiState())
    private var profileId: String? = null

    // Checks the profile form, sends the profile and its interests to the server,
    // then reports success or the error message through the UI state.
    fun save(onSuccess: () -> Unit) = viewModelScope.launch {
        val s = _state.value
        val session = SessionManager.current
        // An unparseable or blank date gives null and fails validation below. LocalDate.parse
        // takes ISO form only, e.g. "2000-05-14".
        val validBirthDate = runCatching { LocalDate.parse(s.birthDate) }.getOrNull()
        // The trimmed name must have 1 to 80 characters, so a name of only spaces is rejected.
        val validProfile = s.name.trim().length in 1..80 &&
            validBirthDate != null &&
            AgeValidator.isAdult(validBirthDate) &&
            dominicanProvinces.contains(s.province)
        if (!validProfile) {
            _state.update { it.copy(error = "Completa una fecha válida, nombre y una provincia válida de República Dominicana.") }
            return@launch
        }
        // Local copies let the null checks below smart-cast for the rest of the coroutine.
        val currentApi = api
        val currentId = profileId
        if (currentApi == null || session == null || currentId == null) {
            _state.update { it.copy(error = "No hay un perfil remoto disponible para editar.") }
            return@launch
        }
        // Loading is set only after both checks pass, so a rejected form never leaves the screen
        // loading.
        _state.update { it.copy(isLoading = true, error = null) }
        runCatching {
            val bearer = "Bearer ${session.accessToken}"
            // PostgREST equality filter, shared by the profile update and the interest delete so
            // both target the same id.
            val equalFilter = "eq.$currentId"
            currentApi.updateProfile(bearer, equalFilter, UpdateProfileRequest(s.name.trim(), validBirthDate.year, validBirthDate.toString(), s.province.trim(), s.bio.trim(), s.intent.trim(), s.gender.trim().ifBlank { null }, s.pronouns.trim().ifBlank { null }, s.municipality.trim().ifBlank { null }, s.occupation.trim().ifBlank { null }, s.university.trim().ifBlank { null }, s.instagramUsername.trim().ifBlank { null }, s.spotifyUrl.trim().ifBlank { null }))
            // Interests are replaced as a whole: every row for this id is deleted before the
            // chosen ones are recreated.
            val deleteInterests = currentApi.deleteUserInterests(bearer, equalFilter)
            if (!deleteInterests.isSuccessful) error("Supabase rechazó la actualización de intereses.")
            val available = currentApi.fetchInterests(bearer)
            // Labels with no match among the fetched interests are dropped without error.
            s.interests.mapNotNull { label -> available.firstOrNull { it.label == label }?.id }.forEach { interestId ->
                currentApi.createUserInterest(bearer, UserInterestRequest(currentId, interestId))
            }
        }.onSuccess {
            _state.update { it.copy(isLoading = false) }
            onSuccess()
        }.onFailure { error ->
            _state.update { it.copy(isLoading = false, error = error.message ?: "No se pudo guardar el perfil.") }
        }
    }

}
