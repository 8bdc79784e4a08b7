package com.ixvabex.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.ixvabex.app.core.model.UserSession
import com.ixvabex.app.data.cache.AppStateCache
import com.ixvabex.app.data.remote.SupabaseApiFactory
import com.ixvabex.app.data.remote.SupabaseRefreshRequest
import com.ixvabex.app.data.session.SecureDeviceTokenStore
import com.ixvabex.app.data.session.SecureSessionStore
import com.ixvabex.app.data.session.SessionManager
import com.ixvabex.app.notifications.NotificationPreferences
import com.ixvabex.stub.SupabaseStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException

/** Stored sessions are seeded before MainActivity starts, as on a relaunch. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    @get:Rule(order = 0)
    val standIn = StandInRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * A getter, so every use builds a fresh API; the !! turns a null factory result into an
     * immediate test failure.
     */
    private val api get() = SupabaseApiFactory.create()!!

    /**
     * also runs Fixtures.profile only for its effect, so the signed-in session is what gets
     * returned.
     */
    private fun userWithProfile(): UserSession =
        Fixtures.signIn("ana@example.com").also { Fixtures.profile(it.userId, "Ana") }


    /**
     * Gives the HTTP status of a call that failed with HttpException, and null when the call
     * succeeds or fails any other way.
     */
    private fun status(call: suspend () -> Unit): Int? =
        (runCatching { runBlocking { call() } }.exceptionOrNull() as? HttpException)?.code()

    @Test
    fun storedSessionIsRestoredAndRefreshed() {
        val stored = Fixtures.store(userWithProfile())
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Descubrir")
            // Read after the home screen shows, so a different token for the same user proves the
            // app refreshed at launch and wrote the result back.
            val refreshed = SecureSessionStore(Fixtures.context).read()!!
            assertNotEquals(stored.accessToken, refreshed.accessToken)
            assertEquals(stored.userId, refreshed.userId)
        }
    }

    @Test
    fun rejectedRefreshSignsOut() {
        val session = userWithProfile()
        runBlocking { api.signOut("Bearer ${session.accessToken}") }
        Fixtures.store(session)
        ActivityScenario.launch(MainActivity::class.java).use {
            // The refusal arrives through the main looper, so the wipe is awaited rather than
            // checked right after launch.
            compose.await { SecureSessionStore(Fixtures.context).read() == null }
            compose.waitForText("Continuar con Google")
            assertNull(SessionManager.current)
            // Zero nodes proves the home screen never showed, which waitForText alone could not
            // tell.
            assertEquals(0, compose.countText("Descubrir"))
        }
    }

    @Test
    fun expiredAccessTokenIsRefreshedOnce() {
        SupabaseStandIn.tokenTtlSeconds = 0
        // finally restores the TTL even if seeding throws, so the refreshed token issued next
        // lives an hour.
        val expired = try { Fixtures.store(userWithProfile()) } finally { SupabaseStandIn.tokenTtlSeconds = 3600 }
        // The test expects this call with an expired token to succeed, after the app's API layer
        // has refreshed and updated SessionManager.current and the store.
        val profiles = runBlocking { api.fetchOwnProfile("Bearer ${expired.accessToken}", "eq.${expired.userId}") }
        assertEquals(1, profiles.size)
        val refreshed = SessionManager.current!!
        assertNotEquals(expired.accessToken, refreshed.accessToken)
        assertEquals(refreshed, SecureSessionStore(Fixtures.context).read())
        // The spent refresh token is refused: one refresh, the rotated token kept.
        assertEquals(400, status { api.refreshSession(request = SupabaseRefreshRequest(expired.refreshToken!!)) })
    }

    @Test
    fun signOutWipesSessionAndRevokesIt() {
        val session = Fixtures.store(userWithProfile())
        // single() also asserts that exactly one profile row was seeded.
        val profileId = SupabaseStandIn.rows("profiles").single()["id"]
        SupabaseStandIn.insertRow("device_tokens", mapOf("profile_id" to profileId, "token" to "fcm-1"))
        SecureDeviceTokenStore(Fixtures.context).save(session.userId, "fcm-1")
        NotificationPreferences(Fixtures.context).setEnabled("match", false, session.userId)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Cerrar sesión")
            // Waits until the app has registered a device session and cached its state, so the
            // wipe checks below have something to remove and cannot pass on empty data.
            compose.await { SupabaseStandIn.rows("device_sessions").isNotEmpty() && AppStateCache(Fixtures.context).read(session.userId) != null }
            // Captured before the click because SessionManager.current becomes null on sign-out.
            val live = SessionManager.current!!
            compose.onNodeWithText("Cerrar sesión").performClick()
            compose.waitForText("Continuar con Google")
            val userId = live.userId
            assertNull(SecureSessionStore(Fixtures.context).read())
            assertNull(SessionManager.current)
            assertNull(SecureDeviceTokenStore(Fixtures.context).read(userId))
            assertNull(AppStateCache(Fixtures.context).read(userId))
            // The test expects the earlier per-user disable to be gone, so the preference reads as
            // enabled again.
            assertTrue(NotificationPreferences(Fixtures.context).isEnabled("match", userId))
            assertTrue(SupabaseStandIn.rows("device_tokens").isEmpty())
            assertTrue(SupabaseStandIn.rows("device_sessions").isEmpty())
            assertEquals(401, status { api.getCurrentUser("Bearer ${live.accessToken}") })
        }
    }
}
