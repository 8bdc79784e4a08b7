/*
 * Drives the sign-in screen for email/password and phone one-time-code login, exposing every
 * change through one StateFlow of AuthUiState. On creation it shows any stored session at once,
 * refreshes it in the background and then checks whether the user already has a profile. It also
 * follows SessionManager.state, so sessions opened or closed elsewhere replace or clear the local
 * one. Each successful sign-in, registration, code check or refresh saves the session to
 * SecureSessionStore and ends in checkProfile, which sets profileChecked and hasProfile.
 */
package com.ixvabex.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixvabex.app.core.analytics.Analytics
import com.ixvabex.app.core.analytics.AnalyticsEvents
import com.ixvabex.app.core.model.AuthUiState
import com.ixvabex.app.core.model.UserSession
import com.ixvabex.app.core.validation.AuthInputValidator
import com.ixvabex.app.data.remote.SupabaseApiFactory
import com.ixvabex.app.data.repository.SupabaseAuthRepository
import com.ixvabex.app.data.session.SecureSessionStore
import com.ixvabex.app.data.session.SessionManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import retrofit2.HttpException

class AuthViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * SupabaseApiFactory.create() is also called again inside checkProfile, where a null result is
     * turned into an error message.
     */
    private val repository = SupabaseAuthRepository(SupabaseApiFactory.create())
    private val sessionStore = SecureSessionStore(application)
    /**
     * _state is the only mutable copy; every method changes it through update so concurrent
     * coroutines never overwrite each other's fields.
     */
    private val _state = MutableStateFlow(AuthUiState())
    val state: StateFlow<AuthUiState> = _state.asStateFlow()

    init {
        // A stored session is shown immediately with sessionRestored = true, before the network
        // refresh finishes.
        sessionStore.read()?.let { stored ->
            SessionManager.open(stored)
            _state.update { it.copy(session = stored, sessionRestored = true) }
            viewModelScope.launch {
                repository.refresh(stored).onSuccess { refreshed ->
                    sessionStore.save(refreshed)
                    _state.update { it.copy(session = refreshed) }
                    checkProfile(refreshed)
                }.onFailure {
                    // Failures that are not HTTP errors, such as a dropped connection, map to 0
                    // and so take the keep-signed-in branch.
                    val remoteStatus = (it as? HttpException)?.code() ?: 0
                    // Only a 4xx answer ends the session: a 401 clears storage and closes
                    // SessionManager, while a 500 or a network error keeps the user in.
                    if (remoteStatus in 400..499) {
                        sessionStore.clear()
                        SessionManager.close()
                    } else {
                        // Anything other than a client-side rejection keeps the user signed in
                        // and re-checks the profile with the current session.
                        checkProfile(SessionManager.current ?: stored)
                    }
                }
            }
        }

        viewModelScope.launch {
            // Sessions whose access token already equals the one in state are ignored, so a
            // session this model set itself does not trigger a second profile check.
            SessionManager.state.collect { externalSession ->
                if (externalSession != null && _state.value.session?.accessToken != externalSession.accessToken) {
                    _state.update {
                        it.copy(
                            session = externalSession,
                            sessionRestored = false,
                            profileChecked = false,
                            hasProfile = null,
                        )
                    }
                    checkProfile(externalSession)
                } else if (externalSession == null && _state.value.session != null) {
                    _state.update {
                        it.copy(
                            session = null,
                            sessionRestored = false,
                            profileChecked = false,
                            hasProfile = null,
                        )
                    }
                }
            }
        }
    }

    fun updateEmail(value: String) = _state.update { it.copy(email = value, error = null) }

    fun updatePassword(value: String) = _state.update { it.copy(password = value, error = null) }

    fun updatePhone(value: String) {
        // Keeps only digits and '+', capped at 16 characters; for example "+34 600-12" becomes
        // "+3460012".
        val next = value.filter { it.isDigit() || it == '+' }.take(16)
        _state.update { it.copy(phone = next, error = null) }
    }

    fun updateOtp(value: String) {
        // Keeps only digits, capped at 6, so pasted codes with spaces still fit.
        val next = value.filter { it.isDigit() }.take(6)
        _state.update { it.copy(otp = next, error = null) }
    }

    fun toggleMode() = _state.update { it.copy(isRegisterMode = !it.isRegisterMode, error = null) }

    /**
     * Switching method resets otpRequested, so the phone flow always starts again by requesting a
     * code.
     */
    fun toggleAuthMethod() = _state.update {
        it.copy(usePhone = !it.usePhone, otpRequested = false, error = null)
    }

    fun submit() {
        // The snapshot fixes the inputs used by the coroutine, so edits typed during the request
        // do not change what is sent.
        val snapshot = _state.value
        if (snapshot.usePhone) {
            // The phone path has two steps: the first submit requests a code, later submits verify
            // it.
            if (!snapshot.otpRequested) requestOtp(snapshot.phone) else verifyOtp(snapshot.phone, snapshot.otp)
            return
        }
        // Validators run in order and stop at the first message, so only one error shows at a
        // time.
        AuthInputValidator.emailError(snapshot.email)?.let { message ->
            _state.update { it.copy(error = message) }
            return
        }
        AuthInputValidator.passwordError(snapshot.password)?.let { message ->
            _state.update { it.copy(error = message) }
            return
        }

        viewModelScope.launch {
            _state.update { it.copy(isLoading = true, error = null) }
            // Signup analytics fire only in register mode, once at start and once on success.
            if (snapshot.isRegisterMode) Analytics.track(AnalyticsEvents.SIGNUP_STARTED, mapOf("surface" to "auth"))
            val result = if (snapshot.isRegisterMode) {
                repository.signUp(snapshot.email, snapshot.password)
            } else {
                repository.signIn(snapshot.email, snapshot.password)
            }

            result
                .onSuccess { session ->
                    if (snapshot.isRegisterMode) Analytics.track(AnalyticsEvents.SIGNUP_COMPLETED, mapOf("surface" to "auth"))
                    sessionStore.save(session)
                    _state.update {
                        it.copy(
                            isLoading = false,
                            session = session,
                            profileChecked = false,
                            hasProfile = null,
                        )
                    }
                    // profileChecked and hasProfile are cleared first, so the UI waits for the new
                    // check instead of reusing the previous user's result.
                    checkProfile(session)
                }
                .onFailure { exception ->
                    _state.update {
                        it.copy(
                            isLoading = false,
                            error = exception.message ?: "No se pudo completar la autenticación.",
                        )
                    }
                }
        }
    }

    fun retryProfileCheck() {
        // Does nothing when SessionManager has no current session.
        SessionManager.current?.let(::checkProfile)
    }

    private fun requestOtp(phone: String) {
        AuthInputValidator.phoneError(phone)?.let {
            _state.update { state -> state.copy(error = it) }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true, error = null) }
            repository.requestPhoneOtp(phone)
                .onSuccess { _state.update { state -> state.copy(isLoading = false, otpRequested = true) } }
                .onFailure { _state.update { state -> state.copy(isLoading = false, error = it.message ?: "No se pudo enviar el código.") } }
        }
    }

    private fun verifyOtp(phone: String, otp: String) {
        AuthInputValidator.otpError(otp)?.let {
            _state.update { state -> state.copy(error = it) }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true, error = null) }
            repository.verifyPhoneOtp(phone, otp)
                .onSuccess { session ->
                    sessionStore.save(session)
                    _state.update { it.copy(isLoading = false, session = session, profileChecked = false, hasProfile = null) }
                    checkProfile(session)
                }
                .onFailure { _state.update { state -> state.copy(isLoading = false, error = it.message ?: "Código incorrecto.") } }
        }
    }

    private fun checkProfile(session: UserSession) {
        viewModelScope.launch {
            // Clearing the profile fields before the request lets the UI tell an unfinished check
            // from a finished one.
            _state.update { it.copy(isLoading = true, error = null, profileChecked = false, hasProfile = null) }
            runCatching {
                // Throwing inside runCatching routes a missing configuration into the same failure
                // state as a network error.
                val api = SupabaseApiFactory.create() ?: error("Supabase todavía no está configurado.")
                // The token goes in the Authorization header, and "eq.<userId>" filters the rows
                // to this user's id.
                val profiles = api.fetchOwnProfile("Bearer ${session.accessToken}", "eq.${session.userId}")
                // Any returned row counts as having a profile; an empty list gives false.
                profiles.firstOrNull() != null
            }.onSuccess { hasProfile ->
                _state.update { it.copy(isLoading = false, error = null, profileChecked = true, hasProfile = hasProfile) }
            }.onFailure { exception ->
                _state.update {
                    it.copy(
                        isLoading = false,
                        error = exception.message ?: "No se pudo comprobar tu perfil. Revisa tu conexión e inténtalo de nuevo.",
                        profileChecked = false,
                        hasProfile = null,
                    )
                }
            }
        }
    }
}
