package com.ixvabex.app

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.ixvabex.app.core.model.UserSession
import com.ixvabex.stub.SupabaseStandIn
import java.io.File
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 6: a signed-in user without a profile (restored session) fills ProfileSetupScreen from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    @get:Rule(order = 0)
    val standIn = StandInRule()

    private lateinit var session: UserSession

    @get:Rule(order = 1)
    val user = object : ExternalResource() {
        override fun before() {
            session = Fixtures.store(Fixtures.signIn("nueva@example.com"))
        }
    }

    @get:Rule(order = 2)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun newUserCreatesProfileWithPhotosAndInterestsThenShellShows() {
        fillForm()
        listOf("Música", "Cine").forEach { compose.onNodeWithText(it).performScrollTo().performClick() }
        // The 800x600 JPEG is under the size limit, while the 2400x1200 PNG is over it and gets
        // scaled and re-encoded.
        pickPhotos(image("a.jpg", 800, 600, Bitmap.CompressFormat.JPEG), image("b.png", 2400, 1200, Bitmap.CompressFormat.PNG))
        save()
        // Up to 30 seconds is allowed here because the save includes both uploads.
        compose.waitForText("Cerrar sesión", 30_000)

        val profile = SupabaseStandIn.rows("profiles").single()
        val id = profile["id"] as String
        assertEquals(
            listOf(session.userId, "Ana", "1995-04-12", "Azua", true),
            listOf(profile["auth_user_id"], profile["display_name"], profile["birth_date"], profile["province"], profile["is_active"]),
        )
        // Positions are stored as Long, so they are sorted and compared as 0L and 1L. The first
        // picked photo is the primary one.
        val photos = SupabaseStandIn.rows("photos").filter { it["profile_id"] == id }.sortedBy { it["position"] as Long }
        assertEquals(listOf(0L to true, 1L to false), photos.map { it["position"] to it["is_primary"] })
        // Each object is a JPEG (the PNG too), the larger one scaled to 1600 px on its longer side.
        val sizes = photos.mapIndexed { index, photo ->
            val path = photo["storage_path"] as String
            // The path is the profile id, a slash, the position plus one, an underscore, digits
            // and .jpg, so index 0 gives id/1_ followed by digits and .jpg.
            assertTrue(path, Regex("$id/${index + 1}_\\d+\\.jpg").matches(path))
            val bytes = SupabaseStandIn.storedObject("profile-photos", path)!!
            // The first two bytes are compared with the JPEG start-of-image marker.
            assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), bytes.take(2))
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size).let { it.width to it.height }
        }
        // 2400x1200 is scaled by 1600/2400, which gives 1600x800. 800x600 is already under the
        // limit and keeps its size.
        assertEquals(listOf(800 to 600, 1600 to 800), sizes)
        // Interest ids are mapped to labels, so the join rows are checked by label and not by
        // generated ids.
        val labels = SupabaseStandIn.rows("interests").associate { it["id"] to it["label"] }
        assertEquals(
            setOf("Música", "Cine"),
            SupabaseStandIn.rows("user_interests").filter { it["profile_id"] == id }.map { labels[it["interest_id"]] }.toSet(),
        )
    }

    @Test
    fun validationMessagesShowInOrderAndNothingIsSent() {
        compose.waitForText("Crea tu perfil", 30_000)
        // Each save must bring up the next rule's message, and waiting for it ensures the next
        // field change happens only after the message is shown.
        fun expect(message: String) {
            save()
            compose.waitForText(message)
        }
        // Every field wrong at first: each save shows the first failing rule only. Accents count in the province.
        compose.runOnIdle { ViewModelProvider(compose.activity)[OnboardingViewModel::class.java].updateProvince("Dajabon") }
        // A single photo is below the minimum of two, and the photo rule is the last one to fail.
        pickPhotos(image("a.jpg", 64, 64, Bitmap.CompressFormat.JPEG))
        type("Nombre", "A")
        // The format matches, but the day does not exist in that month, so the date rule fails.
        type(BIRTH_DATE, "1995-02-30")
        expect("Escribe tu nombre.")
        type("Nombre", "Ana")
        expect("Usa una fecha válida con formato AAAA-MM-DD.")
        // Counting back exactly 17 years from today always gives an age under 18.
        type(BIRTH_DATE, LocalDate.now().minusYears(17).toString())
        expect("Debes tener al menos 18 años.")
        type(BIRTH_DATE, "1995-04-12")
        expect("Selecciona una provincia válida de República Dominicana.")
        chooseProvince()
        expect("Selecciona entre 2 y 6 fotos.")
        // A sum of zero means neither table received a row.
        assertEquals(0, SupabaseStandIn.rows("profiles").size + SupabaseStandIn.rows("photos").size)
    }

    @Test
    fun failedStepAfterCreationRollsBackProfileAndUploadedPhotos() {
        fillForm()
        // The second picked photo is gone by the time it is read: its upload step fails.
        pickPhotos(image("a.jpg", 64, 64, Bitmap.CompressFormat.JPEG), File(Fixtures.context.cacheDir, "borrada.jpg"))
        save()
        // The error text includes the missing file's name, so a substring match finds it.
        compose.waitForText("borrada.jpg", 30_000, substring = true)

        // The first photo was uploaded and its row made before the second failed: all of it is gone again.
        assertEquals(0, SupabaseStandIn.rows("profiles").size + SupabaseStandIn.rows("photos").size)
        assertEquals(emptySet<String>(), synchronized(SupabaseStandIn.lock) { SupabaseStandIn.storage.objects.keys.toSet() })
        // Zero means the shell never appeared.
        assertEquals(0, compose.countText("Cerrar sesión"))
    }

    /**
     * performTextReplacement overwrites the whole field, so the repeated calls in the validation
     * case replace the earlier value rather than append to it.
     */
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performScrollTo().performTextReplacement(text)

    private fun save() = compose.onNodeWithText("Guardar perfil").performScrollTo().performClick()

    private fun chooseProvince() {
        compose.onNodeWithText("Provincia").performScrollTo().performClick()
        compose.onNodeWithText("Azua").performClick()
    }

    private fun fillForm() {
        compose.waitForText("Crea tu perfil", 30_000)
        type("Nombre", "Ana")
        type(BIRTH_DATE, "1995-04-12")
        chooseProvince()
    }

    /**
     * Writes a solid-colour bitmap of the given size into the cache dir. The quality of 90 only
     * affects JPEG output.
     */
    private fun image(name: String, width: Int, height: Int, format: Bitmap.CompressFormat): File =
        File(Fixtures.context.cacheDir, name).apply {
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 40, 90)) }
            outputStream().use { bitmap.compress(format, 90, it) }
        }

    /** "Elegir fotos", then the picker's answer: content Uris (served from [files]) in the result's clip data. */
    private fun pickPhotos(vararg files: File) {
        compose.onNodeWithText("Elegir fotos").performScrollTo().performClick()
        compose.waitForIdle()
        val uris = files.map { file ->
            Uri.parse("content://media/picker/0/${file.name}").also {
                shadowOf(Fixtures.context.contentResolver).registerInputStreamSupplier(it) { file.inputStream() }
            }
        }
        // newRawUri takes the first Uri, and each remaining Uri is added as an item, as in a
        // multi-select result. uris[0] requires at least one file.
        val result = Intent().apply { clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } } }
        val activity = shadowOf(compose.activity)
        // The click started the picker for a result, and its recorded intent is answered with
        // RESULT_OK and the clip data.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, result)
        // The count text confirms that the screen accepted every picked file.
        compose.waitForText("${files.size} de 6 fotos seleccionadas", substring = true)
    }

    private companion object {
        const val BIRTH_DATE = "Fecha de nacimiento (AAAA-MM-DD)"
    }
}
