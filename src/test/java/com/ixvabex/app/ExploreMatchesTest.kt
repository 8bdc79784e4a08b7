/*
 * Tests Explore categories and the match flow end to end against SupabaseStandIn. The first test
 * seeds profiles so that each fits exactly one category, walks the category chips and compares the
 * visible names with the expected lists. It then acts from the detail dialog and checks the
 * reports, blocks, likes and passes rows. The second test pre-seeds an incoming like so that one
 * like makes a match, then follows the match into the Matches tab and a chat. Both reuse
 * signedInProfile, launchApp, person and table from the discovery tests.
 */
package com.ixvabex.app

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.ixvabex.stub.SupabaseStandIn
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExploreMatchesTest {
    @get:Rule(order = 0)
    val standIn = StandInRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private lateinit var vm: AppViewModel


    /** Selects [category] and waits for its grid. */
    private fun category(category: String) {
        // The chip row is the first scrollable list, and scrolling to the chip makes sure it is
        // composed before the click.
        compose.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText(category))
        compose.onNodeWithText(category).performClick()
        // Waits for the view model to switch category and finish loading; waitForIdle then lets
        // the grid recompose from that state.
        compose.await(10_000) { vm.uiState.value.run { activeExploreCategory == category && !isLoadingExplore } }
        compose.waitForIdle()
    }

    /** Opens [name]'s card in the grid, then acts in its detail dialog. */
    private fun detail(name: String, vararg buttons: String) {
        compose.onNodeWithText("$name, 25").performClick()
        // Buttons are pressed in order, each once it appears, so one call can walk through nested
        // dialogs.
        buttons.forEach { compose.waitForText(it); compose.onNodeWithText(it).tap() }
    }

    @Test
    fun eachCategoryShowsWhatItsPolicyAllowsAndTheDetailActs() {
        val me = signedInProfile()
        // An old creation time keeps a profile out of Nuevos, so only Bruno, created now, is new.
        val old = mapOf("created_at" to "2020-01-01T00:00:00Z")
        person("Ana", extra = old)
        // Bruno and Carla are two steps away (11 km), beyond the near category's 10 km edge; only
        // Ana, at my cell, is near.
        person("Bruno", "372:-1400")
        person("Carla", "372:-1400", extra = old + ("is_verified" to true))
        // Diego, Eva, Fede and Gabi have no location, so none of them can be near.
        person("Diego", null, extra = old + ("university" to "UASD"))
        val eva = person("Eva", null, extra = old + ("occupation" to "Emprendedora"))
        val fede = person("Fede", null, interests = listOf("Emprendedores"), extra = old)
        val gabi = person("Gabi", null, interests = listOf("Fitness"), extra = old)
        val names = listOf("Ana", "Bruno", "Carla", "Diego", "Eva", "Fede", "Gabi")
        // Each expected list follows names order, because the visible list is built by filtering
        // names; so Eva comes before Fede.
        val expected = linkedMapOf(
            "Cerca de mí" to listOf("Ana"), "Nuevos" to listOf("Bruno"), "Verificados" to listOf("Carla"),
            "Universitarios" to listOf("Diego"), "Emprendedores" to listOf("Eva", "Fede"), "Fitness" to listOf("Gabi"),
        )
        compose.launchApp { vm = it }.use {
            compose.onNodeWithText("Explorar").performClick()
            expected.forEach { (name, shown) ->
                category(name)
                // The category name is the assertion message, so a failure names the category.
                assertEquals(name, shown, names.filter { compose.countText("$it, 25") > 0 })
            }
            // Reports Gabi as spam from the detail's safety menu, then blocks her in a second pass
            // through it, waiting for each row.
            detail("Gabi", "Seguridad", "Reportar", "Spam")
            compose.await(10_000) { SupabaseStandIn.rows("reports").isNotEmpty() }
            detail("Gabi", "Seguridad", "Bloquear")
            compose.await(10_000) { SupabaseStandIn.rows("blocks").isNotEmpty() }
            category("Emprendedores")
            // From the Emprendedores grid, Eva is liked and Fede is passed.
            detail("Eva", "Me gusta")
            detail("Fede", "Pasar")
            // The like reloads discovery: let it end before the stand-in is reset for the next test.
            compose.await(10_000) { SupabaseStandIn.rows("passes").size == 2 && !vm.uiState.value.isLoading }
            // Choosing "Spam" stores the reason code spam.
            assertEquals(listOf(listOf(me, gabi, "spam")), table("reports", "reporter_profile_id", "reported_profile_id", "reason"))
            assertEquals(listOf(listOf(me, gabi)), table("blocks", "blocker_profile_id", "blocked_profile_id"))
            // The only like is the one sent to Eva.
            assertEquals(listOf(listOf(me, eva)), table("likes", "from_profile_id", "to_profile_id"))
            // A block also hides the profile through a pass.
            assertEquals(listOf(listOf(me, gabi), listOf(me, fede)), table("passes", "from_profile_id", "to_profile_id"))
        }
    }

    @Test
    fun aLikeAnsweringAnEarlierLikeShowsTheMatchAndOpensChats() {
        val me = signedInProfile()
        val marta = person("Marta")
        // Marta's like on me already exists, so my like completes the match.
        SupabaseStandIn.insertRow("likes", mapOf("from_profile_id" to marta, "to_profile_id" to me))
        compose.launchApp { vm = it }.use {
            // Waits for her card and for loading to end, so the like is not sent during a reload.
            compose.await(20_000) { compose.countText("Marta, 25") == 1 && !vm.uiState.value.isLoading }
            compose.onNodeWithContentDescription("Me gusta").tap()
            compose.await(20_000) { vm.uiState.value.matches.isNotEmpty() }
            val match = SupabaseStandIn.rows("matches").single()
            // The two profiles may sit in either column of the match row, so they are compared as
            // sets.
            assertEquals(setOf(me, marta), setOf(match["profile_a"], match["profile_b"]))
            // Exactly one conversation is created, tied to the new match.
            assertEquals(listOf(listOf(match["id"])), table("conversations", "match_id"))
            // Both sides get a match notification.
            assertEquals(setOf(me, marta), SupabaseStandIn.rows("notifications").filter { it["kind"] == "match" }.map { it["profile_id"] }.toSet())
            compose.onNodeWithText("Matches").performClick()
            compose.waitForText("Nuevo match")
            compose.onNodeWithText("Marta").assertExists()
            // The match card shows a single photo of Marta.
            assertEquals(1, compose.onAllNodesWithContentDescription("Foto de Marta").fetchSemanticsNodes().size)
            // "Abrir chat" opens the conversation screen.
            compose.onNodeWithText("Abrir chat").tap()
            compose.waitForText("Abre la conversación para escribir")
        }
    }
}
