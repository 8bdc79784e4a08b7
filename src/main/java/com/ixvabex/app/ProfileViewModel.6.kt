package com.ixvabex.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixvabex.app.data.remote.DeviceTokenRegistrar
import com.ixvabex.app.data.remote.SupabaseApiFactory
import com.ixvabex.app.data.session.SessionManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ProfileViewModel(application: Application) : AndroidViewModel(application) {

    private var profileId: String? = null
    private val api = SupabaseApiFactory.create()
    private val _state = MutableStateFlow(ProfileUiState())

    /**
     * Desactiva el perfil remoto y, si lo consigue, llama a [onFinished].
     */
    fun deactivate(onFinished: () -> Unit): Job = viewModelScope.launch {
        val session = SessionManager.current
        // Read once into a local so the null check below holds for the whole coroutine.
        val id = profileId
        if (api == null || session == null || id == null) {
            _state.update {
                it.copy(profileError = "No se puede desactivar el perfil sin una sesión remota.")
            }
            return@launch
        }
        _state.update { it.copy(isUpdatingProfile = true, profileError = null) }
        val result = runCatching {
            // "eq.$id" is a PostgREST filter, so only the row whose id equals this profile is
            // targeted.
            val response = api.deactivateProfile("Bearer ${session.accessToken}", "eq.$id")
            // A non-2xx response throws here, and runCatching turns its message into profileError.
            check(response.isSuccessful) {
                "Supabase rechazó la desactivación del perfil."
            }
        }
        if (result.isSuccess) {
            _state.update { it.copy(isUpdatingProfile = false) }
            // Runs after isUpdatingProfile is reset and only on success.
            onFinished()
        }
        result.onFailure { error ->
            _state.update {
                it.copy(
                    isUpdatingProfile = false,
                    profileError = error.message ?: "No se pudo desactivar el perfil."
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
            _state.update { it.copy(profileError = "No se puede eliminar la cuenta sin conexión a Supabase.") }
            return@launch
        }
        _state.update { it.copy(isUpdatingProfile = true, profileError = null) }
        val result = runCatching {
            val functionUrl = "https://project-ref.example".trimEnd('/') + "/functions/v1/delete-account"
            val response = api.deleteAccountCompletely(functionUrl, "Bearer ${session.accessToken}")
            check(response.isSuccessful) {
                "La Edge Function delete-account rechazó la eliminación (${response.code()}). " +
                    "No se aplicó ningún borrado parcial; verifica el despliegue y vuelve a intentarlo."
            }
        }
        if (result.isSuccess) {
            // The local device token is cleared only after the server accepts the deletion, so a
            // failed attempt leaves the device registered and can be retried.
            DeviceTokenRegistrar.clearLocal(getApplication(), session.userId)
            _state.update { it.copy(isUpdatingProfile = false) }
            onFinished()
        }
        result.onFailure { error ->
            _state.update {
                it.copy(
                    isUpdatingProfile = false,
                    profileError = error.message ?: "No se pudo eliminar la cuenta."
                )
            }
        }
    }
}
