package com.ixvabex.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.ixvabex.app.data.remote.DeviceTokenRegistrar
import com.ixvabex.app.data.remote.SupabaseApiFactory
import com.ixvabex.app.data.session.SecureDeviceTokenStore
import com.ixvabex.stub.SupabaseStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RegistrarsTest {
    @get:Rule(order = 0)
    val standIn = StandInRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private val tokens get() = SecureDeviceTokenStore(testApplication)
    /**
     * runBlocking makes the suspend call finish before the next assertion, and !! throws at once
     * if the factory returns null.
     */
    private fun register(token: String) = runBlocking { DeviceTokenRegistrar.register(testApplication, SupabaseApiFactory.create()!!, token) }

    @Test
    fun appLoadRegistersTheSessionAndSignOutRevokesSessionAndToken() {
        val userId = Fixtures.store(Fixtures.signIn("ana@example.com")).userId
        Fixtures.profile(userId, "Ana")
        register("token-1")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Cerrar sesión")
            // The session row is written after the shell shows, so the test idles until the row
            // appears before signing out.
            idleUntil { SupabaseStandIn.rows("device_sessions").any { it["user_id"] == userId } }
            compose.onNodeWithText("Cerrar sesión").performClick()
            compose.waitForText("Continuar con Google")
        }
        assertTrue(SupabaseStandIn.rows("device_sessions").isEmpty())
        assertTrue(SupabaseStandIn.rows("device_tokens").isEmpty())
        assertNull(tokens.read(userId))
    }

    @Test
    fun deviceTokenNeedsAProfileAndClearLocalKeepsTheRow() {
        val userId = Fixtures.store(Fixtures.signIn("ana@example.com")).userId
        register("token-1")
        // Without a profile, register stores nothing: neither the server row nor the local token.
        assertTrue(SupabaseStandIn.rows("device_tokens").isEmpty())
        assertNull(tokens.read(userId))

        val me = Fixtures.profile(userId, "Ana")
        register("token-1")
        assertEquals(listOf(me, "token-1"), SupabaseStandIn.rows("device_tokens").single().let { listOf(it["profile_id"], it["token"]) })
        assertEquals("token-1", tokens.read(userId))
        DeviceTokenRegistrar.clearLocal(testApplication, userId)
        assertNull(tokens.read(userId))
        // clearLocal forgets only the copy on the device, and the server row stays.
        assertEquals(1, SupabaseStandIn.rows("device_tokens").size)
    }
}
