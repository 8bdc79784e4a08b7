package com.ixvabex.app

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A tapped notification's extras reach MainActivity, at launch or while it runs, and AppShell opens that screen. */
@RunWith(RobolectricTestRunner::class)
class NotificationDeepLinkTest {
    @get:Rule(order = 0)
    val standIn = StandInRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private fun notification(type: String, conversationId: String? = null) =
        Intent(Fixtures.context, MainActivity::class.java).putExtra("type", type).putExtra("conversation_id", conversationId)

    @Test
    fun messageNotificationAtLaunchOpensThatChat() {
        val seed = ChatSeed()
        ActivityScenario.launch<MainActivity>(notification("message", seed.luz)).use {
            compose.waitForText("Hola, ¿qué tal?")
            compose.waitForText("Conversación privada")
            assertNull(NotificationOpenStore.pending.value)
        }
    }

    @Test
    fun matchNotificationOpensMatchesThenANewMessageOneOpensTheChat() {
        val seed = ChatSeed()
        ActivityScenario.launch<MainActivity>(notification("match")).use { scenario ->
            compose.waitForText("La química empieza con un hola.")
            assertNull(NotificationOpenStore.pending.value)
            scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, notification("message", seed.luz)) }
            compose.waitForText("Hola, ¿qué tal?")
            assertNull(NotificationOpenStore.pending.value)
        }
    }
}
