/*
 * Drives MainActivity with intents shaped like a tapped notification, whose "type" and
 * "conversation_id" extras choose the screen AppShell opens. One case delivers the intent at
 * launch. Another sends a match intent at launch and then a message intent through onNewIntent on
 * the running activity. After each open, the shared NotificationOpenStore.pending must read null
 * again. The last case hosts ChatsScreen alone in a bare ComponentActivity with its own
 * AppViewModel, so it can check back navigation while the list reloads.
 */
package com.ixvabex.app

import android.content.ComponentName
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import com.ixvabex.app.feature.chat.ChatsScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A tapped notification's extras reach MainActivity, at launch or while it runs, and AppShell opens that screen. */
@RunWith(RobolectricTestRunner::class)
class NotificationDeepLinkTest {
    @get:Rule(order = 0)
    val standIn = StandInRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * conversationId is null for a match notification, and putExtra then stores a null String
     * under the key.
     */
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
            // callActivityOnNewIntent hands the second notification to the activity that is
            // already running, which is a different path from a fresh launch.
            scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, notification("message", seed.luz)) }
            compose.waitForText("Hola, ¿qué tal?")
            assertNull(NotificationOpenStore.pending.value)
        }
    }

    /** ChatsScreen alone, still handed the linked chat (AppShell drops it once open): back stays on the list as it changes. */
    @Test
    fun backFromTheLinkedChatStaysOnTheListWhenTheListChanges() {
        val seed = ChatSeed()
        // The app's manifest does not declare ComponentActivity, so Robolectric must be told of it
        // before ActivityScenario can launch it.
        shadowOf(testApplication.packageManager).addActivityIfNotPresent(ComponentName(testApplication, ComponentActivity::class.java))
        ActivityScenario.launch(ComponentActivity::class.java).use { scenario ->
            lateinit var vm: AppViewModel
            scenario.onActivity { activity ->
                vm = ViewModelProvider(activity)[AppViewModel::class.java].apply { load() }
                activity.setContent { ChatsScreen(vm, PaddingValues(), initialConversationId = seed.luz) }
            }
            compose.waitForText("Conversación privada")
            compose.onNodeWithContentDescription("Volver").performClick()
            // A new message in the linked chat changes the list, and reloading pushes that change
            // into the screen while initialConversationId still names the chat.
            seed.message(seed.luz, seed.luzId, "¿Sigues ahí?")
            vm.load()
            compose.waitForText("¿Sigues ahí?")
            compose.waitForIdle()
            // Zero means the list change did not reopen the linked chat after back.
            assertEquals(0, compose.countText("Conversación privada"))
        }
    }
}
