package com.ixvabex.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixvabex.app.data.cache.AppStateCache
import com.ixvabex.app.data.remote.DeviceTokenRegistrar
import com.ixvabex.app.data.remote.SessionRegistrar
import com.ixvabex.app.data.remote.SupabaseApiFactory
import com.ixvabex.app.data.session.OAuthStateStore
import com.ixvabex.app.data.session.SecureSessionStore
import com.ixvabex.app.data.session.SessionManager
import com.ixvabex.app.feature.auth.AuthScreen
import com.ixvabex.app.feature.onboarding.ProfileSetupScreen
import com.ixvabex.app.feature.shell.AppShell
import com.ixvabex.app.feature.splash.SplashScreen
import com.ixvabex.app.notifications.NotificationPreferences
import kotlinx.coroutines.launch

@Composable
fun IxvabexApp(appViewModel: AppViewModel = viewModel()) {
  var route by rememberSaveable { mutableStateOf(EntryRoute.Splash) }
  val session by SessionManager.state.collectAsState()
  val pendingNotification by NotificationOpenStore.pending.collectAsState()
  val context = LocalContext.current
  val scope = rememberCoroutineScope()
  var showNotificationPermissionDialog by rememberSaveable { mutableStateOf(false) }
  var notificationPermissionPromptEvaluated by rememberSaveable { mutableStateOf(false) }
  // Push counts as configured only when all four push settings are non-blank.
  val pushConfigured = "".isNotBlank() &&
    "".isNotBlank() &&
    "".isNotBlank() &&
    "".isNotBlank()

  val notificationPermissionLauncher = rememberLauncherForActivityResult(
    ActivityResultContracts.RequestPermission(),
  ) {
    // The result is ignored: the rationale dialog is hidden whether the permission was granted or
    // denied.
    showNotificationPermissionDialog = false
  }

  val signOut: () -> Unit = {
    scope.launch {
      // Snapshot the session before anything is cleared, so the remote calls and the local wipe
      // below both target the same user even after SessionManager.close().
      val current = SessionManager.current
      // Best-effort teardown of the server-side session; skipped when no API client is available,
      // in which case only the local wipe below runs.
      SupabaseApiFactory.create()?.let { api ->
        if (current != null) {
          // Each remote call is wrapped in runCatching so that a network or server failure never
          // skips the local wipe that follows.
          runCatching { SessionRegistrar.revoke(context, api) }
          runCatching { DeviceTokenRegistrar.unregister(context, api) } // before the session is cleared.
          runCatching { api.signOut("Bearer ${current.accessToken}") }
        }
      }
      // Nothing may carry over between accounts on the same device: drop this user's
      // local device binding, per-user notification prefs and cached states.
      val userId = current?.userId
      if (userId != null) {
        DeviceTokenRegistrar.clearLocal(context, userId)
        NotificationPreferences(context).clearUser(userId)
        AppStateCache(context).clear(userId)
      }
      // Clear the persisted session first, then close the in-memory one, and switch route last,
      // once no credentials remain.
      SecureSessionStore(context).clear()
      SessionManager.close()
      route = EntryRoute.Auth
    }
  }

  // Runs each time route becomes App, including after a sign-out and sign-in on the same screen.
  LaunchedEffect(route) { if (route == EntryRoute.App) appViewModel.load() }
  // POST_NOTIFICATIONS is runtime-gated on API 33+, but IXVABEX only asks once a push
  // backend is actually configured. Keep users out of a dead/naked permission prompt.
  LaunchedEffect(route) {
    if (
      route == EntryRoute.App &&
      !notificationPermissionPromptEvaluated
    ) {
      // Set before the checks so the prompt is considered only once per saved state, even when it
      // ends up not being shown; rememberSaveable keeps this across recreation.
      notificationPermissionPromptEvaluated = true
      if (
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        pushConfigured &&
        ContextCompat.checkSelfPermission(
          context,
          Manifest.permission.POST_NOTIFICATIONS,
        ) != PackageManager.PERMISSION_GRANTED
      ) {
        // Only the in-app rationale is shown here; the system permission request starts only from
        // its "Permitir" button.
        showNotificationPermissionDialog = true
      }
    }
  }
  // When the session vanishes mid-app, bounce to Auth rather than leaving the user
  // stranded on a stale App screen.
  LaunchedEffect(session) { if (session == null && route == EntryRoute.App) route = EntryRoute.Auth }
  Box(Modifier.fillMaxSize()) {
  when (route) {
    EntryRoute.Splash -> SplashScreen { route = EntryRoute.Auth }
    // A user who already has a profile goes straight to App; otherwise the user first passes
    // through profile setup.
    EntryRoute.Auth -> AuthScreen(
      onAuthenticated = { hasProfile -> route = if (hasProfile) EntryRoute.App else EntryRoute.Onboarding },
      onGoogleSignIn = {
        val oauthState = OAuthStateStore(context).create()
        val url = Uri.parse("https://backend.example".trimEnd('/') + "/auth/v1/authorize").buildUpon()
          .appendQueryParameter("provider", "google")
          .appendQueryParameter("flow_type", "implicit")
          .appendQueryParameter("redirect_to", "ixvabex://auth/callback")
          .appendQueryParameter("state", oauthState)
          .build()
        context.startActivity(Intent(Intent.ACTION_VIEW, url))
      },
    )
    EntryRoute.Onboarding -> ProfileSetupScreen { route = EntryRoute.App }
    EntryRoute.App -> AppShell(appViewModel, onSignOut = signOut, initialNotificationDestination = pendingNotification)
  }
  // Shown only over App, so a route change hides the dialog without clearing its flag.
  if (route == EntryRoute.App && showNotificationPermissionDialog) {
    AlertDialog(
      onDismissRequest = { showNotificationPermissionDialog = false },
      confirmButton = {
        Button(
          onClick = {
            showNotificationPermissionDialog = false
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
          },
        ) { Text("Permitir") }
      },
      dismissButton = {
        TextButton(onClick = { showNotificationPermissionDialog = false }) { Text("Ahora no") }
      },
      title = { Text("Activar notificaciones") },
      text = { Text("Autoriza notificaciones para enterarte de pagos, actualizaciones de cuenta y recordatorios de cumplimiento.") },
    )
  }
  }
}
