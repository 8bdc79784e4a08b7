package com.ixvabex.app

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.ixvabex.app.data.session.SecureDeviceTokenStore
import com.ixvabex.stub.SupabaseStandIn
import java.io.File
import kotlinx.coroutines.Job
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * As a getter, it asks ApplicationProvider on every read, so it always returns the current test's
 * application.
 */
internal val testApplication: Application get() = ApplicationProvider.getApplicationContext()

/** Idles the main looper (viewModelScope runs there) until [done] holds. */
internal fun idleUntil(timeoutMs: Long = 15_000, done: () -> Boolean) {
    // Each turn idles the looper, checks done and only then the deadline. A condition that already
    // holds returns after one idle, and a timeout throws IllegalStateException from check.
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "Tiempo agotado esperando el estado" }
        // The short sleep lets work on other threads progress before the next idle.
        Thread.sleep(5)
    }
}

/**
 * Waits for completion, not success, so a failed or cancelled job also settles. It returns the
 * same Job so calls can be chained.
 */
internal fun Job.settle(): Job = apply { idleUntil { isCompleted } }

@RunWith(RobolectricTestRunner::class)
class ProfileViewModelTest {
    @get:Rule
    val standIn = StandInRule()

    private lateinit var userId: String
    private lateinit var me: String

    /**
     * photos sets how many photo rows the profile starts with. setUp runs after the profile exists
     * and before the view model is built, so the rows it adds are part of the first load.
     */
    private fun signedIn(photos: Int = 2, setUp: () -> Unit = {}): ProfileViewModel {
        userId = Fixtures.store(Fixtures.signIn("ana@example.com")).userId
        me = Fixtures.profile(userId, "Ana", photos = photos)
        setUp()
        // Tests start only once isLoading has dropped, meaning the first load has finished.
        return ProfileViewModel(testApplication).also { vm -> idleUntil { !vm.state.value.isLoading } }
    }

    /**
     * Every call overwrites the same cache file with a 40x30 PNG and returns its file Uri.
     */
    private fun image(): Uri = File(testApplication.cacheDir, "foto.png").apply {
        outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }.let(Uri::fromFile)

    private fun mine(table: String) = SupabaseStandIn.rows(table).filter { it["profile_id"] == me }
    private fun profileRow() = SupabaseStandIn.rows("profiles").first { it["id"] == me }
    private fun photoRow(id: String) = SupabaseStandIn.rows("photos").first { it["id"] == id }

    @Test
    fun loadFillsTheStateAndSaveStoresFieldsAndInterests() {
        val vm = signedIn {
            // The row is added in setUp so the approved status is part of the first load.
            SupabaseStandIn.insertRow("verification_requests", mapOf("profile_id" to me, "evidence_path" to "$me/v.jpg", "status" to "approved"))
        }
        with(vm.state.value) {
            assertEquals(listOf("Ana", "Santo Domingo", "Hola, soy Ana"), listOf(name, province, bio))
            assertEquals(listOf("Música", "Playa"), interests)
            assertEquals("approved", verificationStatus)
            assertEquals(listOf(0 to true, 1 to false), photos.map { it.position to it.isPrimary })
            // A real HTTP request to the first photo's URL must return exactly the three bytes
            // checked next.
            val served = OkHttpClient().newCall(Request.Builder().url(photos[0].url).build()).execute().use { it.body!!.bytes() }
            assertArrayEquals(byteArrayOf(1, 2, 3), served)
        }

        vm.updateName("Ana María")
        vm.updateProvince("Santiago")
        // The stored value ana.rd shows that the leading @ is removed before saving.
        vm.updateInstagramUsername("@ana.rd")
        vm.updateInterests(listOf("Cine", "Viajes"))
        var saved = false
        // save runs its callback on success, and settle waits for the job before the flag is
        // checked.
        vm.save { saved = true }.settle()
        assertTrue(saved)
        assertEquals(listOf("Ana María", "Santiago", "ana.rd"), profileRow().let { listOf(it["display_name"], it["province"], it["instagram_username"]) })
        val labels = SupabaseStandIn.rows("interests").associate { it["id"] to it["label"] }
        assertEquals(setOf("Cine", "Viajes"), mine("user_interests").map { labels[it["interest_id"]] }.toSet())

        // A province outside the country's list makes the form invalid, so the callback must not
        // run and the stored province must stay unchanged.
        vm.updateProvince("Madrid")
        vm.save { fail("Un formulario inválido no se guarda") }.settle()
        assertEquals("Completa una fecha válida, nombre y una provincia válida de República Dominicana.", vm.state.value.error)
        assertEquals("Santiago", profileRow()["province"])
    }

    @Test
    fun photosAddDeleteMoveAndPrimary() {
        val vm = signedIn()
        // The profile has only two photos, so a delete would go below the minimum. The view model
        // refuses, and both rows remain.
        vm.deletePhoto(vm.state.value.photos[0]).settle()
        assertEquals("Debes conservar al menos 2 fotos en tu perfil.", vm.state.value.error)
        assertEquals(2, mine("photos").size)

        // Four adds take the profile from 2 to 6 photos, at positions 0 to 5.
        repeat(4) { vm.addPhoto(image()).settle() }
        val photos = vm.state.value.photos
        assertEquals((0..5).toList(), photos.map { it.position })
        // A storage path starts with the profile id and the position plus one, so position 5 gives
        // the prefix me/6_.
        assertTrue(photos[5].storagePath.startsWith("$me/6_"))
        assertNotNull(SupabaseStandIn.storedObject("profile-photos", photos[5].storagePath))
        // A seventh add is refused because six is the maximum.
        vm.addPhoto(image()).settle()
        assertEquals("Puedes tener un máximo de 6 fotos.", vm.state.value.error)
        assertEquals(6, mine("photos").size)

        // Deleting the primary photo shifts the rest up in state and makes the next photo primary,
        // both in state and in its row. It also removes the deleted photo's storage object.
        vm.deletePhoto(photos[0]).settle()
        assertEquals(photos.drop(1).map { it.id }, vm.state.value.photos.map { it.id })
        assertTrue(vm.state.value.photos[0].isPrimary)
        assertEquals(true, photoRow(photos[1].id)["is_primary"])
        assertNull(SupabaseStandIn.storedObject("profile-photos", photos[0].storagePath))

        val (a, b) = vm.state.value.photos
        vm.movePhoto(a, +1).settle()
        assertEquals(listOf(b.id, a.id), vm.state.value.photos.take(2).map { it.id })
        // The stored position of 2 shows the rows kept positions 1 to 5 after the delete, so a
        // moved from 1 to 2.
        assertEquals(2L, photoRow(a.id)["position"])
        val last = vm.state.value.photos.last()
        // The last photo cannot move further down, so its row stays at position 5.
        vm.movePhoto(last, +1).settle()
        assertEquals(5L, photoRow(last.id)["position"])

        vm.setPrimaryPhoto(last).settle()
        assertEquals(listOf(last.id), vm.state.value.photos.filter { it.isPrimary }.map { it.id })
        // Exactly one photo is primary afterwards, both in state and across every stored row.
        assertEquals(listOf(last.id), SupabaseStandIn.rows("photos").filter { it["is_primary"] == true }.map { it["id"] })
    }

    @Test
    fun verificationRequestAndBlockedList() {
        val vm = signedIn()
        // The evidence image goes to its own bucket, and the request starts as pending.
        vm.requestVerification(image()).settle()
        assertEquals("pending", vm.state.value.verificationStatus)
        val request = mine("verification_requests").single()
        assertEquals("pending", request["status"])
        assertNotNull(SupabaseStandIn.storedObject("verification-evidence", request["evidence_path"] as String))

        val luis = person("Luis", province = "Santiago")
        // The block row is written directly, so loadBlockedProfiles must be called before the view
        // model sees it.
        SupabaseStandIn.insertRow("blocks", mapOf("blocker_profile_id" to me, "blocked_profile_id" to luis))
        vm.loadBlockedProfiles().settle()
        assertEquals(listOf(BlockedProfileUi(luis, "Luis", "Santiago")), vm.state.value.blockedProfiles)
        vm.unblock(luis).settle()
        assertTrue(vm.state.value.blockedProfiles.isEmpty())
        assertTrue(SupabaseStandIn.rows("blocks").isEmpty())
    }

    @Test
    fun approximateLocationNeedsThePermissionAndAFix() {
        val vm = signedIn()
        // Three stages follow: without the coarse permission, with it but no known location, and
        // with a network fix. Each stage sets locationShareError, even the successful one.
        shadowOf(testApplication).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        vm.syncApproximateLocation().settle()
        assertEquals("Permiso de ubicación no concedido.", vm.state.value.locationShareError)

        shadowOf(testApplication).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        vm.syncApproximateLocation().settle()
        assertEquals("No hay una ubicación aproximada disponible todavía.", vm.state.value.locationShareError)
        assertTrue(mine("locations").isEmpty())

        val fix = Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 18.4861; longitude = -69.9312; time = 1 }
        // The shadow LocationManager needs the network provider enabled and a last known fix on it
        // before the view model can read one.
        shadowOf(testApplication.getSystemService(LocationManager::class.java)).apply {
            setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
            setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix)
        }
        vm.syncApproximateLocation().settle()
        assertEquals("Ubicación aproximada actualizada; nunca se comparte tu punto exacto.", vm.state.value.locationShareError)
        assertEquals(listOf("Santo Domingo", "370:-1399"), mine("locations").single().let { listOf(it["province"], it["geohash_prefix"]) })
    }

    @Test
    fun exportDataGathersTheWholeAccount() {
        val vm = signedIn()
        val luis = person("Luis")
        val carla = person("Carla")
        // min_age is stored as a Long, while the export is read back as an int.
        SupabaseStandIn.insertRow("preferences", mapOf("profile_id" to me, "min_age" to 21L, "max_age" to 35L))
        SupabaseStandIn.insertRow("likes", mapOf("from_profile_id" to me, "to_profile_id" to luis, "is_special" to true))
        // The like back makes the two likes mutual, which creates the match and the single
        // conversation read below.
        SupabaseStandIn.insertRow("likes", mapOf("from_profile_id" to luis, "to_profile_id" to me))
        SupabaseStandIn.insertRow("passes", mapOf("from_profile_id" to me, "to_profile_id" to carla))
        SupabaseStandIn.insertRow("blocks", mapOf("blocker_profile_id" to me, "blocked_profile_id" to carla))
        val conversation = SupabaseStandIn.rows("conversations").single()["id"]
        SupabaseStandIn.insertRow("messages", mapOf("conversation_id" to conversation, "sender_profile_id" to luis, "body" to "Hola Ana"))

        var json: String? = null
        vm.exportData { json = it }.settle()
        val export = JSONObject(json!!)
        fun JSONObject.first(name: String) = getJSONArray(name).getJSONObject(0)
        assertEquals(userId, export.getJSONObject("account").getString("auth_user_id"))
        assertEquals("Ana", export.getJSONObject("profile").getString("display_name"))
        assertEquals(21, export.getJSONObject("preferences").getInt("min_age"))
        assertEquals(listOf(luis, true), export.first("likes").let { listOf(it.getString("to_profile_id"), it.getBoolean("is_special")) })
        assertEquals(carla, export.first("passes").getString("to_profile_id"))
        assertEquals(setOf(me, luis), export.first("matches").let { setOf(it.getString("profile_a"), it.getString("profile_b")) })
        val chat = export.first("conversations")
        assertEquals(conversation, chat.getString("id"))
        assertEquals("Hola Ana", chat.getJSONArray("messages").getJSONObject(0).getString("body"))
        val notifications = export.getJSONArray("notifications")
        // Comparing as a set ignores the order and any repeats of the notification kinds that
        // these rows produced.
        assertEquals(setOf("interest", "match", "message"), (0 until notifications.length()).map { notifications.getJSONObject(it).getString("kind") }.toSet())
        assertEquals(carla, export.getJSONArray("blocked_profile_ids").getString(0))
    }

    @Test
    fun visibilityFollowsTheActivationRuleAndDeactivate() {
        // With one photo, setActive(true) fails the rule of 2 to 6 photos, and the row stays
        // inactive.
        val vm = signedIn(photos = 1)
        vm.setActive(true).settle()
        assertEquals("No se pudo volver a mostrar el perfil. Comprueba que tengas entre 2 y 6 fotos.", vm.state.value.error)
        assertEquals(false, profileRow()["is_active"])

        // A second photo row brings the count to 2, so the same call now succeeds.
        SupabaseStandIn.insertRow("photos", mapOf("profile_id" to me, "storage_path" to "$me/1_foto.jpg", "position" to 1L))
        vm.setActive(true).settle()
        assertTrue(vm.state.value.isActive)
        assertEquals(true, profileRow()["is_active"])
        vm.setActive(false).settle()
        assertFalse(vm.state.value.isActive)
        assertEquals(false, profileRow()["is_active"])

        // The profile is made active again first, so deactivate can be seen turning it off.
        vm.setActive(true).settle()
        var finished = false
        vm.deactivate { finished = true }.settle()
        assertTrue(finished)
        assertEquals(false, profileRow()["is_active"])
    }

    @Test
    fun deleteAccountRemovesEverythingAndTheLocalToken() {
        val vm = signedIn()
        val luis = person("Luis")
        SupabaseStandIn.insertRow("likes", mapOf("from_profile_id" to me, "to_profile_id" to luis))
        SupabaseStandIn.insertRow("device_tokens", mapOf("profile_id" to me, "token" to "token-1", "app_version" to "0.1.0"))
        // The token is placed both in the server table and in the device store, so both removals
        // can be observed.
        SecureDeviceTokenStore(testApplication).save(userId, "token-1")

        var finished = false
        vm.deleteAccountData { finished = true }.settle()
        assertTrue(finished)
        // Only the other person's profile remains after the delete.
        assertEquals(listOf(luis), SupabaseStandIn.rows("profiles").map { it["id"] })
        for (table in listOf("photos", "user_interests", "device_tokens")) assertTrue(table, mine(table).isEmpty())
        assertTrue(SupabaseStandIn.rows("likes").isEmpty())
        assertNull(SupabaseStandIn.storedObject("profile-photos", "$me/0_foto.jpg"))
        assertNull(SecureDeviceTokenStore(testApplication).read(userId))
        // Signing in without create fails, which shows the auth user was removed too.
        assertTrue(runCatching { Fixtures.signIn("ana@example.com", create = false) }.isFailure)
    }
}
