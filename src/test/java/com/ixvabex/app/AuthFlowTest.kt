package com.ixvabex.app

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.ixvabex.app.data.session.SecureSessionStore
import com.ixvabex.app.data.session.SessionManager
import com.ixvabex.stub.SupabaseStandIn
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AuthFlowTest {
    @get:Rule(order = 0)
    val standIn = StandInRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Clears before typing, so a field filled in an earlier step is replaced rather than added to.
     */
    private fun type(label: String, text: String) =
        compose.onNodeWithText(label).run { performTextClearance(); performTextInput(text) }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * Waits for the Google button's text as the sign that the sign-in screen is up.
     */
    private fun signInScreen() = compose.waitForText("Continuar con Google")

    @Test
    fun registerWithoutProfileGoesToOnboarding() {
        signInScreen()
        click("¿No tienes cuenta? Regístrate")
        type("Correo electrónico", "nueva@example.com")
        type("Contraseña", Fixtures.PASSWORD)
        click("Crear cuenta")
        compose.waitForText("Guardar perfil")
        // A new user has no profile yet, so registering leads to onboarding with that email in the
        // session.
        assertEquals("nueva@example.com", SessionManager.current?.email)
        assertEquals(SessionManager.current, SecureSessionStore(Fixtures.context).read())
    }

    @Test
    fun signInWithProfileGoesToAppShell() {
        // Creates the user and a profile named Ana before signing in, so the profile check finds
        // one and the shell opens.
        Fixtures.profile(SupabaseStandIn.createUser("ana@example.com", Fixtures.PASSWORD), "Ana")
        signInScreen()
        type("Correo electrónico", "ana@example.com")
        type("Contraseña", Fixtures.PASSWORD)
        click("Iniciar sesión")
        compose.waitForText("Descubrir")
        listOf("Explorar", "Matches", "Chats", "Cerrar sesión").forEach { compose.onNodeWithText(it).assertExists() }
    }

    @Test
    fun emailInputErrors() {
        SupabaseStandIn.createUser("ana@example.com", Fixtures.PASSWORD)
        signInScreen()
        type("Correo electrónico", "ana@example.com")
        type("Contraseña", "otra-clave")
        click("Iniciar sesión")
        compose.waitForText("HTTP 400", substring = true)
        assertNull(SessionManager.current)

        // The stand-in would refuse these too, with an HTTP error: only the validator's message means no request.
        click("¿No tienes cuenta? Regístrate")
        type("Correo electrónico", "ana@example")
        click("Crear cuenta")
        compose.waitForText("Escribe un correo electrónico válido.")
        type("Correo electrónico", "nueva@example.com")
        type("Contraseña", "12345")
        click("Crear cuenta")
        compose.waitForText("La contraseña debe tener al menos 6 caracteres.")
        compose.waitForIdle()
        // waitForIdle lets any request that did go out finish first, so a count of zero HTTP texts
        // means none was sent.
        assertEquals(0, compose.countText("HTTP", substring = true))
        assertNull(SessionManager.current)
        assertNull(SecureSessionStore(Fixtures.context).read())
    }

    @Test
    fun phoneCodeRequestAndVerify() {
        signInScreen()
        click("Usar teléfono")
        type("Teléfono", "8095551234")
        click("Enviar código")
        compose.waitForText("Escribe tu número con el código de país, por ejemplo +18095551234.")
        assertNull(SupabaseStandIn.lastSmsCode("8095551234"))

        type("Teléfono", "+18095551234")
        click("Enviar código")
        compose.waitForText("Código")
        val code = SupabaseStandIn.lastSmsCode("+18095551234")!!
        // Picks a code that surely differs from the real one, so the wrong-code path always runs.
        type("Código", if (code == "000000") "111111" else "000000")
        click("Verificar código")
        compose.waitForText("HTTP 403", substring = true)
        assertNull(SessionManager.current)

        // The same pending phone sign-in then succeeds with the real code, without asking for a
        // new one.
        type("Código", code)
        click("Verificar código")
        compose.waitForText("Guardar perfil")
        assertEquals(SessionManager.current, SecureSessionStore(Fixtures.context).read())
    }

    @Test
    fun googleSignInThroughCallback() {
        signInScreen()
        click("Continuar con Google")
        // The authorize URL leaves the app as an ACTION_VIEW intent, which Robolectric records
        // instead of starting.
        val started = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        val authorize = started.data!!
        assertEquals("/auth/v1/authorize", authorize.path)
        assertEquals("google", authorize.getQueryParameter("provider"))
        // The state parameter is the one value the app will accept back on its callback.
        val state = authorize.getQueryParameter("state")!!

        // A callback with a state this app did not issue is ignored (taken, its user with a profile would open
        // the app shell, not onboarding), and the issued state stays usable.
        val other = Fixtures.signIn("ana@example.com").also { Fixtures.profile(it.userId, "Ana") }
        deliver(Uri.parse("ixvabex://auth/callback#access_token=${other.accessToken}&token_type=bearer&state=ajeno"))
        assertNull(SessionManager.current)

        val location = callback(authorize)
        assertEquals(state, location.fragment!!.substringAfter("state=").substringBefore('&'))
        deliver(location)
        compose.waitForText("Guardar perfil")
        assertEquals("cuenta.google@example.com", SessionManager.current?.email)
        assertEquals(SessionManager.current, SecureSessionStore(Fixtures.context).read())
    }

    /** What the browser does with the authorize page: follows it to its redirect, the app's callback. */
    private fun callback(authorize: Uri): Uri {
        // Redirects are not followed, so the 302 and its Location header, the app's callback URI,
        // can be read directly.
        val response = OkHttpClient.Builder().followRedirects(false).build()
            .newCall(Request.Builder().url(authorize.toString()).build()).execute()
        response.use { assertEquals(302, it.code) }
        return Uri.parse(response.header("Location")!!)
    }

    /** The deep link as Android hands it to the running singleTop activity. */
    private fun deliver(uri: Uri) = compose.activityRule.scenario.onActivity {
        // The launch intent is saved here to be put back after delivery.
        val launch = it.intent
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, uri))
        // ActivityScenario knows its activity by the launch intent (setIntent replaced it): else closing hangs.
        it.intent = launch
    }
}
