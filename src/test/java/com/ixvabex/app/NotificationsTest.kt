package com.ixvabex.app

import com.ixvabex.app.notifications.NotificationPreferences
import com.ixvabex.stub.SupabaseStandIn
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    @get:Rule
    val standIn = StandInRule()

    private lateinit var userId: String
    private lateinit var me: String

    /**
     * Every test must call this first, because it fills both lateinit fields: userId with the auth
     * user and me with the profile id.
     */
    private fun signedIn() {
        userId = Fixtures.store(Fixtures.signIn("ana@example.com")).userId
        me = Fixtures.profile(userId, "Ana")
    }

    private fun like(from: String, to: String, special: Boolean = false) =
        SupabaseStandIn.insertRow("likes", mapOf("from_profile_id" to from, "to_profile_id" to to, "is_special" to special))

    @Test
    fun activityListMarkReadAndOpenInterestProfile() {
        signedIn()
        val luis = person("Luis")
        val carla = person("Carla")
        like(luis, me)
        like(carla, me, special = true)
        like(me, luis)
        val conversation = SupabaseStandIn.rows("conversations").single()["id"]
        SupabaseStandIn.insertRow("messages", mapOf("conversation_id" to conversation, "sender_profile_id" to luis, "body" to "Hola"))
        SupabaseStandIn.insertRow("notifications", mapOf("profile_id" to me, "kind" to "system"))

        val vm = NotificationViewModel(testApplication)
        vm.load().settle()
        val items = vm.state.value.items
        // Five rows give five items: the system notification, the message, the mutual like, the
        // special like and the plain like.
        assertEquals(
            listOf("Actividad de IXVABEX", "Nuevo mensaje", "¡Hay química! 🔥", "Conexión especial", "Alguien mostró interés"),
            items.map { it.title },
        )
        // The titles above put the special like second to last and the plain like last.
        val (special, interest) = items.takeLast(2)

        vm.markRead(interest).settle()
        assertTrue(vm.state.value.items.last().isRead)
        assertNotNull(SupabaseStandIn.rows("notifications").first { it["id"] == interest.id }["read_at"])
        // A count of one shows markRead set read_at on no other notification of this profile.
        assertEquals(1, SupabaseStandIn.rows("notifications").count { it["profile_id"] == me && it["read_at"] != null })

        val gone = "Ese perfil ya no está disponible."
        // Once the sender of the special like has blocked me, opening that profile yields the
        // unavailable message instead of a profile.
        SupabaseStandIn.insertRow("blocks", mapOf("blocker_profile_id" to carla, "blocked_profile_id" to me))
        vm.openInterestProfile(special).settle()
        assertEquals(gone, vm.state.value.error)
        // A successful open also clears the error left by the blocked case.
        vm.openInterestProfile(interest).settle()
        assertEquals("Luis", vm.state.value.selectedProfile?.name)
        assertNull(vm.state.value.error)
        // An actor id with no profile behind it gets the same message as a blocked profile.
        vm.openInterestProfile(interest.copy(actorProfileId = UUID.randomUUID().toString())).settle()
        assertEquals(gone, vm.state.value.error)
    }

    @Test
    fun notificationSettingsLoadAndToggles() {
        signedIn()
        val cache = NotificationPreferences(testApplication)
        // The cache marks messages as off before the view model exists, so its first state comes
        // from the cache without a load.
        cache.setEnabled("message", false, userId)
        val vm = NotificationSettingsViewModel(testApplication)
        assertFalse(vm.state.value.messagesEnabled)
        vm.load().settle()
        // No preferences row exists yet, so load() reports messages as on and writes that value
        // back to the cache.
        assertTrue(vm.state.value.messagesEnabled)
        assertTrue(cache.isEnabled("message", userId))

        vm.setMatchesEnabled(false)
        assertFalse(cache.isEnabled("match", userId))
        // The cache changes at once, but the server row arrives later, so the test idles until the
        // row appears.
        idleUntil { SupabaseStandIn.rows("notification_preferences").isNotEmpty() }
        assertEquals(
            mapOf("profile_id" to me, "matches_enabled" to false, "messages_enabled" to true, "interests_enabled" to true),
            SupabaseStandIn.rows("notification_preferences").single(),
        )
        vm.setMessagesEnabled(false)
        vm.setInterestsEnabled(false)
        assertFalse(cache.isEnabled("interest", userId))
        // The row stays single, so the toggles update it rather than add rows. The wait ends when
        // none of its values is true, meaning all three flags are off.
        idleUntil { SupabaseStandIn.rows("notification_preferences").single().values.none { it == true } }

        // With the cache cleared, the new view model can only get the all-false values from the
        // server, and its load writes them back to the cache.
        cache.clearUser(userId)
        val reloaded = NotificationSettingsViewModel(testApplication)
        reloaded.load().settle()
        with(reloaded.state.value) { assertEquals(listOf(false, false, false), listOf(matchesEnabled, messagesEnabled, interestsEnabled)) }
        assertFalse(cache.isEnabled("match", userId))
    }
}
