/*
 * End-to-end discovery tests: each one seeds SupabaseStandIn with a signed-in user and other
 * profiles, launches MainActivity under Robolectric, drives the Compose UI and then reads back the
 * rows the app wrote. The top-level helpers are shared with the other test classes.
 * signedInProfile stores a session so the launch restores it, launchApp waits for the shell and
 * hands over the activity's AppViewModel, and table projects stored rows for comparison. Seeding
 * always comes before launchApp, since the first card is expected without any further action.
 */
package com.ixvabex.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso
import com.ixvabex.app.data.cache.AppStateCache
import com.ixvabex.app.data.session.SessionManager
import com.ixvabex.stub.SupabaseStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A signed-in user with a complete profile at [HERE], stored as after a sign-in; returns the profile id. */
internal fun signedInProfile(): String = Fixtures.signIn("yo@example.com").let { session ->
    Fixtures.profile(session.userId, "Yo", cell = HERE).also { Fixtures.store(session) }
}

/** MainActivity up on the app shell; [vm] gets the AppViewModel it made. */
internal fun ComposeTestRule.launchApp(vm: (AppViewModel) -> Unit): ActivityScenario<MainActivity> =
    ActivityScenario.launch(MainActivity::class.java).also { scenario ->
        waitForText("Descubrir", 30_000)
        // ViewModelProvider on the activity returns the instance scoped to that activity, so vm
        // reads the same state the screens show.
        scenario.onActivity { vm(ViewModelProvider(it)[AppViewModel::class.java]) }
    }

/** A click through semantics: at the default screen size the card's buttons and some in dialogs have zero height. */
internal fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)

/**
 * Each row becomes a list of the named columns in the given order, and a column the row lacks
 * comes out as null. With no columns each row is an empty list, which still lets size count the
 * rows.
 */
internal fun table(name: String, vararg columns: String) = SupabaseStandIn.rows(name).map { row -> columns.map { row[it] } }

@RunWith(RobolectricTestRunner::class)
class DiscoveryTest {
    /**
     * Order 0 makes StandInRule the outer rule: it is set up before the compose rule and torn down
     * after it, so it outlives every activity the test launches.
     */
    @get:Rule(order = 0)
    val standIn = StandInRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * Assigned by the launchApp callback; reading it before a launch throws.
     */
    private lateinit var vm: AppViewModel


    /** The single card on screen shows [texts], with no load running (a like reloads from the server). */
    private fun showsCard(vararg texts: String) = compose.await {
        // Exactly one node per text and exactly one like button mean a single card is on screen,
        // not the same text shown twice.
        !vm.uiState.value.isLoading && texts.all { compose.countText(it) == 1 } &&
            compose.onAllNodesWithContentDescription("Me gusta").fetchSemanticsNodes().size == 1
    }

    @Test
    fun nearestCardFirstThenLikeSuperLikePassAndSwipe() {
        val me = signedInProfile()
        // Distances from HERE: Bea shares my cell (0 km, "2 km"), Caro is one step north (6 km,
        // "10 km"), Dani is two steps north (11 km, "Más lejos"), Eli has no location and Lejos is
        // ten steps away.
        val bea = person("Bea", years = 29)
        val caro = person("Caro", "371:-1400")
        val dani = person("Dani", "372:-1400")
        val eli = person("Eli", cell = null)
        person("Lejos", "380:-1400")
        // My second photo and Bea's made primary: the primary one is shown first, whatever its position.
        listOf(me, bea).forEach { id ->
            SupabaseStandIn.rows("photos").single { it["profile_id"] == id && it["position"] == 1L }
                .let { SupabaseStandIn.updateRow("photos", it["id"] as String, mapOf("is_primary" to true)) }
        }
        compose.launchApp { vm = it }.use {
            showsCard("Bea, 29", "Santo Domingo · 2 km")
            // Both images come from the position-1 photo made primary above, for my own profile
            // and for Bea's.
            assertTrue(vm.uiState.value.currentUserImageUrl!!.contains("$me/1_foto.jpg"))
            assertTrue(vm.uiState.value.profiles.single { it.id == bea }.imageUrl.contains("$bea/1_foto.jpg"))
            // Each action moves on to the next card in distance order: like, super like, pass,
            // then a right swipe on Eli's photo, which is stored as a plain like.
            compose.onNodeWithContentDescription("Me gusta").tap()
            showsCard("Caro, 25", "Santo Domingo · 10 km")
            compose.onNodeWithContentDescription("Super like").tap()
            showsCard("Dani, 25", "Santo Domingo · Más lejos")
            compose.onNodeWithContentDescription("Pasar").tap()
            // An unknown distance keeps the card, last; 56 km is past the default 50.
            showsCard("Eli, 25", "Santo Domingo · Distancia no disponible")
            compose.onNodeWithContentDescription("Foto de Eli").performTouchInput { swipeRight() }
            compose.waitForText("Ya viste todos los perfiles")
            // Expected in action order: only the super like sets is_special, and the pass goes to
            // passes. With no like coming back, no match is made.
            assertEquals(
                listOf(listOf(me, bea, false), listOf(me, caro, true), listOf(me, eli, false)),
                table("likes", "from_profile_id", "to_profile_id", "is_special"),
            )
            assertEquals(listOf(listOf(me, dani)), table("passes", "from_profile_id", "to_profile_id"))
            assertEquals(0, table("matches").size)
        }
    }

    @Test
    fun detailOnTapReportWithEvidenceAndBlock() {
        val me = signedInProfile()
        val bea = person("Bea")
        // Caro, 6 km away, comes after Bea, so hers is the card left once Bea is blocked.
        person("Caro", "371:-1400")
        compose.launchApp { vm = it }.use {
            showsCard("Bea, 25")
            // Tapping the name opens the detail; "1/2" is its photo counter, since every person
            // has two photos.
            compose.onNodeWithText("Bea, 25").performClick()
            compose.waitForText("1/2")
            compose.onNodeWithText("Seguridad").assertExists()
            Espresso.pressBack()
            // Waiting for the counter to disappear confirms the detail is closed before the menu
            // is used.
            compose.await { compose.countText("1/2") == 0 }
            compose.onNodeWithContentDescription("Más opciones").performClick()
            compose.onNodeWithText("Reportar perfil").performClick()
            // The typed text is stored as evidence under details, and choosing "Estafa" sends the
            // report with reason code scam.
            compose.onNode(hasSetTextAction()).performTextInput("Me pidió dinero")
            compose.onNodeWithText("Estafa").tap()
            // The report is written asynchronously, so the test waits for its row.
            compose.await(10_000) { SupabaseStandIn.rows("reports").isNotEmpty() }
            assertEquals(
                listOf(listOf(me, bea, "scam", mapOf("details" to "Me pidió dinero"))),
                table("reports", "reporter_profile_id", "reported_profile_id", "reason", "evidence"),
            )
            compose.onNodeWithContentDescription("Más opciones").performClick()
            compose.onNodeWithText("Bloquear usuario").performClick()
            // Blocking removes Bea from the stack and leaves Caro's card.
            showsCard("Caro, 25")
            assertEquals(listOf(listOf(me, bea)), table("blocks", "blocker_profile_id", "blocked_profile_id"))
        }
    }

    @Test
    fun filtersAreSavedAndReadBackOnRelaunch() {
        val me = signedInProfile()
        person("Bea")
        // Only Caro passes every filter set below: age 30 lies within 28 to 35, 6 km is within 20,
        // and she has Santiago, woman, relationship intent, Playa and verified. Bea fails the
        // province, gender and interest filters.
        person(
            "Caro", "371:-1400", years = 30, province = "Santiago", interests = listOf("Playa"),
            extra = mapOf("gender" to "Mujer", "intent" to "Relación", "is_verified" to true),
        )
        // linkedMapOf keeps entry order, so the fields are filled, and later checked, in a fixed
        // order.
        val values = linkedMapOf(
            "Edad min" to "28", "Edad max" to "35", "Distancia maxima (km)" to "20",
            "Genero" to "Mujer", "Estatus" to "Relación", "Interes" to "Playa",
        )
        compose.launchApp { vm = it }.use {
            showsCard("Bea, 25")
            compose.onNodeWithContentDescription("Filtros de descubrimiento").performClick()
            // Each field is found by its label among the editable nodes, and its whole text is
            // replaced.
            values.forEach { (label, value) -> compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value) }
            compose.onNodeWithText("Todas las provincias").performClick()
            compose.onNodeWithText("Santiago").tap()
            // The only toggle on the sheet is the verified-only switch, stored as verified_only.
            compose.onNode(isToggleable()).tap()
            compose.onNodeWithText("Aplicar").tap()
            showsCard("Caro, 30")
            // Numbers come back from the stored row as Long.
            assertEquals(
                listOf(listOf(me, 28L, 35L, 20L, "Mujer", "Relación", "Santiago", "Playa", true)),
                table(
                    "preferences", "profile_id", "min_age", "max_age", "max_distance_km", "preferred_gender",
                    "preferred_intent", "preferred_province", "preferred_interest", "verified_only",
                ),
            )
        }
        // Without the local snapshot only the server's row can bring the filters back.
        AppStateCache(vm.getApplication()).clear(SessionManager.current!!.userId)
        compose.launchApp { vm = it }.use {
            // Caro alone shows at once, so the filters read back apply before any card appears.
            showsCard("Caro, 30")
            compose.onNodeWithContentDescription("Filtros de descubrimiento").performClick()
            (values + ("Provincia" to "Santiago")).forEach { (label, value) ->
                compose.onNode(hasText(label) and hasText(value)).assertExists()
            }
            // The verified-only switch also comes back on.
            compose.onNode(isToggleable()).assertIsOn()
        }
    }

    @Test
    fun loadMoreAfterAFullPageAndRetryAFailedLoad() {
        signedInProfile()
        // Sixty-one profiles named P00 to P60 at my cell, one more than the page of 60 awaited
        // below.
        repeat(61) { person("P%02d".format(it)) }
        compose.launchApp { vm = it }.use {
            compose.await(60_000) { vm.uiState.value.profiles.size == 60 && !vm.uiState.value.isLoading }
            // A full page of 60 means more may exist.
            assertTrue(vm.uiState.value.hasMoreProfiles)
            // Passing every card through the view model empties the stack without 60 clicks and
            // brings up the load-more button.
            vm.uiState.value.profiles.forEach(vm::pass)
            compose.waitForText("Cargar más perfiles", 60_000)
            compose.onNodeWithText("Cargar más perfiles").performClick()
            showsCard("P60, 25")
            // The second page holds only P60, fewer than 60, so hasMoreProfiles turns false.
            assertEquals(false, vm.uiState.value.hasMoreProfiles)

            // With the server shut down, vm.load() fails; finally restarts it even if the wait
            // times out, so the rule's teardown and later steps have it running.
            SupabaseStandIn.shutdown()
            try {
                vm.load()
                compose.waitForText("Reintentar")
            } finally {
                SupabaseStandIn.start()
            }
            // The error view shows the same text as statusMessage.
            compose.onNodeWithText(vm.uiState.value.statusMessage!!).assertExists()
            compose.onNodeWithText("Reintentar").performClick()
            // Retrying with the server back clears the error, and since P60 was never passed its
            // card returns.
            compose.await(10_000) { compose.countText("Reintentar") == 0 }
            showsCard("P60, 25")
        }
    }
}
