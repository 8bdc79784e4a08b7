package com.ixvabex.app

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixvabex.app.data.remote.LocationUpsertRequest
import com.ixvabex.app.data.remote.SupabaseApi
import com.ixvabex.app.data.remote.SupabaseApiFactory
import com.ixvabex.app.data.session.SessionManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.time.Instant
import kotlin.math.round

class ProfileViewModel(application: Application) : AndroidViewModel(application) {
    private val api = SupabaseApiFactory.create()
    private var profileId: String? = null
    private val _state = MutableStateFlow(ProfileUiState())
    /**
     * Does nothing without a session, an API or a loaded profile id.
     */
    fun unblock(blockedProfileId: String) = viewModelScope.launch {
        val session = SessionManager.current ?: return@launch
        val currentApi = api ?: return@launch
        val currentProfileId = profileId ?: return@launch
        runCatching {
            // A non-successful response is turned into a failure by check, so the local list is
            // only filtered after the server confirms.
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
            _state.update { it.copy(errorMessage = failure.message ?: "No se pudo desbloquear el perfil.") }
        }
    }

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

        val locationManager = app.getSystemService(LocationManager::class.java)
        val providers = locationManager.getProviders(true)
        // Takes the newest last-known fix across enabled providers; a provider that throws is
        // skipped, and no fix at all ends the sync with an error.
        val coarseLocation = providers.asSequence()
            .mapNotNull { provider -> runCatching { locationManager.getLastKnownLocation(provider) }.getOrNull() }
            .maxByOrNull { it.time }
            ?: run {
                _state.update { it.copy(locationShareError = "No hay una ubicación aproximada disponible todavía.") }
                return@launch
            }

        // Snap to a 0.05-degree grid cell so only an approximate position is sent.
        val coarseGeohash = "${round(coarseLocation.latitude / 0.05).toInt()}:${round(coarseLocation.longitude / 0.05).toInt()}"
        runCatching {
            // updatedAt is the current UTC instant in ISO-8601 form.
            currentApi.upsertLocation(
                authorization = "Bearer ${session.accessToken}",
                body = LocationUpsertRequest(
                    profileId = currentProfileId,
                    province = _state.value.province,
                    geohashApprox = coarseGeohash,
                    updatedAt = Instant.now().toString()
                )
            )
        }.onSuccess {
            _state.update {
                // The success notice reuses locationShareError, the field the failure branches
                // also write.
                it.copy(locationShareError = "Ubicación aproximada actualizada; nunca se comparte tu punto exacto.")
            }
        }.onFailure { failure ->
            _state.update { it.copy(locationShareError = failure.message ?: "No se pudo actualizar la ubicación.") }
        }
    }

    /**
     * Editing a field clears any earlier error.
     */
    fun updateBio(value: String) = _state.update { it.copy(bio = value, errorMessage = null) }
    fun updateIntent(value: String) = _state.update { it.copy(intentTag = value, errorMessage = null) }
    fun publishLocalError(message: String) = _state.update { it.copy(errorMessage = message) }
}
