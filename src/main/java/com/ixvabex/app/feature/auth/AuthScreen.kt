/*
 * Draws the sign-in form from AuthViewModel's state and sends every edit and button press back to
 * it as a method reference, so the screen keeps no state of its own. Which fields show and what
 * the main button says follow usePhone and isRegisterMode, plus otpRequested on the phone path.
 * The screen navigates only through its LaunchedEffect, which calls onAuthenticated once the view
 * model reports a session whose profile check has finished. Google sign-in is handed out to the
 * caller.
 */
package com.ixvabex.app.feature.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixvabex.app.AuthViewModel
import com.ixvabex.app.core.designsystem.BrandHeader
import com.ixvabex.app.core.designsystem.IxvabexDimensions

/**
 * Email or phone sign-in. Once a session's profile check has finished, onAuthenticated gets
 * whether that user already has a profile.
 */
@Composable
fun AuthScreen(
    onAuthenticated: (Boolean) -> Unit,
    onGoogleSignIn: () -> Unit,
) {
    // viewModel() scopes the AuthViewModel to the current ViewModelStoreOwner, so it outlives
    // recomposition and configuration changes.
    val viewModel: AuthViewModel = viewModel()
    val state by viewModel.state.collectAsState()

    // Keyed on the three values it reads, so it runs again whenever any of them changes. A null
    // hasProfile counts as no profile and sends the user to setup.
    LaunchedEffect(state.profileChecked, state.session, state.hasProfile) {
        if (state.profileChecked && state.session != null) onAuthenticated(state.hasProfile == true)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = IxvabexDimensions.pageHorizontal, vertical = IxvabexDimensions.spacingLg),
        verticalArrangement = Arrangement.spacedBy(IxvabexDimensions.spacingSm),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // On the phone path the subtitle is always the sign-in one, whatever isRegisterMode holds.
        BrandHeader(subtitle = if (state.isRegisterMode && !state.usePhone) "Crea tu cuenta" else "Inicia sesión")

        if (state.usePhone) {
            OutlinedTextField(
                value = state.phone,
                onValueChange = viewModel::updatePhone,
                label = { Text("Teléfono") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                modifier = Modifier.fillMaxWidth(),
            )
            // The code field appears once a code has been sent to the number.
            if (state.otpRequested) {
                // NumberPassword gives a digits-only keyboard for the code.
                OutlinedTextField(
                    value = state.otp,
                    onValueChange = viewModel::updateOtp,
                    label = { Text("Código") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        } else {
            OutlinedTextField(
                value = state.email,
                onValueChange = viewModel::updateEmail,
                label = { Text("Correo electrónico") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                modifier = Modifier.fillMaxWidth(),
            )
            // PasswordVisualTransformation masks only what is drawn; state.password still holds
            // the plain text.
            OutlinedTextField(
                value = state.password,
                onValueChange = viewModel::updatePassword,
                label = { Text("Contraseña") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth(),
            )
        }

        // A single line shows whatever message the view model last set.
        state.error?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        // A session whose profile check failed stays open: the check can run again without signing
        // in anew.
        if (state.session != null && !state.profileChecked && !state.isLoading && state.error != null) {
            OutlinedButton(onClick = viewModel::retryProfileCheck, modifier = Modifier.fillMaxWidth()) {
                Text("Reintentar")
            }
        }

        // Disabled while loading, so a second tap cannot start another request. The same button
        // serves all four actions.
        Button(
            onClick = viewModel::submit,
            enabled = !state.isLoading,
            modifier = Modifier.fillMaxWidth(),
        ) {
            if (state.isLoading) {
                CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(18.dp))
            } else {
                Text(
                    when {
                        state.usePhone && !state.otpRequested -> "Enviar código"
                        state.usePhone -> "Verificar código"
                        state.isRegisterMode -> "Crear cuenta"
                        else -> "Iniciar sesión"
                    },
                )
            }
        }
        // Register or sign in only applies to email; a verified phone code does both.
        if (!state.usePhone) {
            TextButton(onClick = viewModel::toggleMode) {
                Text(if (state.isRegisterMode) "¿Ya tienes cuenta? Inicia sesión" else "¿No tienes cuenta? Regístrate")
            }
        }
        // Always shown, so either method can be reached from both register and sign-in mode.
        TextButton(onClick = viewModel::toggleAuthMethod) {
            Text(if (state.usePhone) "Usar correo electrónico" else "Usar teléfono")
        }
        // Only the enabled flag depends on the view model; the Google flow itself runs in the
        // caller.
        OutlinedButton(onClick = onGoogleSignIn, enabled = !state.isLoading, modifier = Modifier.fillMaxWidth()) {
            Text("Continuar con Google")
        }
    }
}
