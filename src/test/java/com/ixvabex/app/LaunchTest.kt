/*
 * Launches MainActivity and checks that the splash title shows first and the sign-in screen, with
 * its email, password, registration and phone options, follows it.
 */
package com.ixvabex.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @get:Rule(order = 0)
    val standIn = StandInRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun splashThenSignInScreen() {
        // Pausing the compose clock and stepping exactly 500 ms holds the UI at the splash for the
        // assertion, before time runs freely again.
        compose.mainClock.autoAdvance = false
        compose.mainClock.advanceTimeBy(500)
        compose.onNodeWithText("IXVABEX").assertIsDisplayed()
        compose.mainClock.autoAdvance = true
        compose.waitForText("Continuar con Google")
        listOf("Correo electrónico", "Contraseña", "¿No tienes cuenta? Regístrate", "Usar teléfono")
            .forEach { compose.onNodeWithText(it).assertIsDisplayed() }
    }
}
