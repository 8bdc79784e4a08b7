package com.ixvabex.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixvabex.app.data.remote.AccessibleProfileCardsRequest
import com.ixvabex.app.data.remote.SupabaseApi
import com.ixvabex.app.data.remote.SupabaseApiFactory
import com.ixvabex.app.data.session.SessionManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.text.removePrefix
import kotlin.text.take

class ProfileViewModel(application: Application) : AndroidViewModel(application) {
    private val api = SupabaseApiFactory.create()
    private var profileId: String? = null
    private val _state = MutableStateFlow(ProfileUiState())
    val state: StateFlow<ProfileUiState> = _state.asStateFlow()

    init {
        load()
    }

    /**
     * Every edit clears error, so an old message disappears once the user changes a field.
     */
    fun updateName(value: String) = _state.update { it.copy(displayName = value, error = null) }
    fun updateBirthDate(value: String) = _state.update { it.copy(birthDate = value.take(10), error = null) }
    fun updateProvince(value: String) = _state.update { it.copy(province = value, error = null) }
    fun updateGender(value: String) = _state.update { it.copy(gender = value.take(40), error = null) }
    fun updatePronouns(value: String) = _state.update { it.copy(pronouns = value.take(40), error = null) }
    fun updateMunicipality(value: String) = _state.update { it.copy(municipality = value.take(80), error = null) }
    fun updateOccupation(value: String) = _state.update { it.copy(occupation = value.take(100), error = null) }
    fun updateUniversity(value: String) = _state.update { it.copy(university = value.take(120), error = null) }
    /**
     * The 40-character cut happens before "@" is stripped, so "@" plus 45 letters stores 39
     * letters.
     */
    fun updateInstagramUsername(value: String) = _state.update { it.copy(instagramUsername = value.take(40).removePrefix("@"), error = null) }
    fun updateSpotifyUrl(value: String) = _state.update { it.copy(spotifyUrl = value.take(240), error = null) }
    /**
     * Only the first 8 interests are kept.
     */
    fun updateInterests(value: List<String>) = _state.update { it.copy(interests = value.take(8), error = null) }
    /**
     * Returns without any state change or error unless a session, an API client and profileId are
     * all present.
     */
    fun loadBlockedProfiles() = viewModelScope.launch {
        val session = SessionManager.current ?: return@launch
        val activeApi = api ?: return@launch
        val id = profileId ?: return@launch
        runCatching {
            // "eq." is the PostgREST equality filter, so only blocks made by this profile are
            // fetched.
            val blocks = activeApi.fetchMyBlocks(
                bearerToken = "Bearer ${session.accessToken}",
                blockerProfileId = "eq.$id"
            )
            // Makes one card request per block; a block whose card comes back empty is dropped.
            // Any failed request fails the whole load, so the previous blockedProfiles list is
            // kept and only error is set.
            blocks.mapNotNull { block ->
                activeApi.fetchAccessibleProfileCards(
                    bearerToken = "Bearer ${session.accessToken}",
                    request = AccessibleProfileCardsRequest(listOf(block.blockedProfileId))
                ).firstOrNull()?.let { BlockedProfileUi(it.id, it.displayName, it.province) }
            }
        }.onSuccess { blocks -> _state.update { it.copy(blockedProfiles = blocks, error = null) } }
            .onFailure { error -> _state.update { it.copy(error = error.message ?: "No se pudieron cargar los bloqueos.") } }
    }
}
