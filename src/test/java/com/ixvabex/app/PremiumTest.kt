/*
 * Renders PremiumScreen alone in a bare ComponentActivity after signing in a user with a profile.
 * It checks the texts shown for the free plan and for a granted subscription and boost. The show
 * helper signs in, creates the profile and lets the test grant entitlements to that profile id
 * before it sets the content, so the screen's first load already sees them.
 */
package com.ixvabex.app

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.ixvabex.app.core.designsystem.IxvabexTheme
import com.ixvabex.app.feature.premium.PremiumScreen
import com.ixvabex.stub.SupabaseStandIn
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PremiumTest {
    @get:Rule(order = 0)
    val standIn = StandInRule()

    /** The host activity of createComposeRule, which the app's manifest does not declare. */
    @get:Rule(order = 1)
    val host = object : ExternalResource() {
        override fun before() {
            shadowOf(testApplication.packageManager).addActivityIfNotPresent(ComponentName(testApplication, ComponentActivity::class.java))
        }
    }

    @get:Rule(order = 2)
    val compose = createComposeRule()

    /**
     * grant receives the new profile's id, and by default it grants nothing.
     */
    private fun show(grant: (profileId: String) -> Unit = {}) {
        val userId = Fixtures.store(Fixtures.signIn("ana@example.com")).userId
        grant(Fixtures.profile(userId, "Ana"))
        compose.setContent { IxvabexTheme { PremiumScreen(onDismiss = {}) } }
    }

    @Test
    fun freePlanByDefault() {
        show()
        compose.waitForText("Plan gratuito")
        // The free plan must show no end-date text at all.
        assertEquals(0, compose.countText("hasta", substring = true))
    }

    @Test
    fun grantedPlanAndBoostShowTheirEndDates() {
        show { profileId ->
            SupabaseStandIn.grantSubscription(profileId, "ixvabex_plus", Instant.parse("2031-05-06T07:08:00Z"))
            SupabaseStandIn.grantBoost(profileId, Instant.parse("2030-01-02T03:04:00Z"))
        }
        compose.waitForText("Plan Premium activo")
        // The expected texts repeat each granted instant's UTC date and minute.
        compose.onNodeWithText("Activo hasta 2031-05-06 07:08.").assertExists()
        compose.onNodeWithText("Perfil destacado hasta 2030-01-02 03:04.").assertExists()
    }
}
