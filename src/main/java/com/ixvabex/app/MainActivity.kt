/*
 * Hosts the Compose UI and sends every incoming intent, at launch and through onNewIntent, to two
 * handlers: one checks an OAuth callback's state, looks up the user with the returned token, then
 * saves and opens the session; the other publishes a notification destination to
 * NotificationOpenStore.
 */
package com.ixvabex.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope

import com.ixvabex.app.core.model.UserSession
import com.ixvabex.app.data.remote.SupabaseApiFactory
import com.ixvabex.app.data.session.OAuthStateStore
import com.ixvabex.app.data.session.SecureSessionStore
import com.ixvabex.app.data.session.SessionManager

import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen has to be installed before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        handleOAuthCallback(intent)
        handleNotificationIntent(intent)
        enableEdgeToEdge()
        setContent {
            IxvabexRoot()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this newest intent instead of the launch
        // one.
        setIntent(intent)
        handleOAuthCallback(intent)
        handleNotificationIntent(intent)
    }

    private fun handleOAuthCallback(intent: Intent?) {
        val data = intent?.data ?: return
        if (data.scheme != "ixvabex" || data.host != "auth" || data.path != "/callback") {
            return
        }

        val fragment = data.fragment ?: return
        // Parses the fragment, e.g. "access_token=a%20b&state=s" into {access_token="a b",
        // state="s"}; pairs without "=" are dropped, and a repeated key keeps its last value.
        val params = fragment.split("&").mapNotNull { pair ->
            val parts = pair.split("=", limit = 2)
            if (parts.size != 2) return@mapNotNull null
            parts[0] to Uri.decode(parts[1])
        }.toMap()

        // Stops unless OAuthStateStore accepts this state value; a missing state is passed as
        // null.
        if (!OAuthStateStore(this).consume(params["state"])) {
            return
        }

        val accessToken = params["access_token"] ?: return
        val refreshToken = params["refresh_token"]

        lifecycleScope.launch {
            val api = SupabaseApiFactory.create() ?: return@launch
            // A failed user lookup ends silently, with no session saved.
            val user = runCatching {
                api.getCurrentUser("Bearer $accessToken")
            }.getOrNull() ?: return@launch

            val session = UserSession(
                accessToken = accessToken,
                userId = user.id,
                email = user.email,
                refreshToken = refreshToken,
            )
            // The session is persisted before SessionManager is opened with it.
            SecureSessionStore(this@MainActivity).save(session)
            SessionManager.open(session)
        }
    }

    private fun handleNotificationIntent(intent: Intent?) {
        val destination = NotificationDestination.fromIntent(intent) ?: return
        NotificationOpenStore.publish(destination)
    }
}
