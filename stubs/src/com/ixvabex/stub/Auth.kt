// Stand-in for the Supabase project the app talks to (tests and the start command only): GoTrue (auth/v1).
// Accounts by email + password or by phone (the SMS gateway is a device service: the code goes to the log and
// is kept for a test to read), sessions with random access tokens that expire and refresh tokens that rotate,
// logout, the current user, and the Google authorize page, which signs in one fixed stand-in Google account.
package com.ixvabex.stub

import java.net.URLEncoder
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import okhttp3.mockwebserver.MockResponse

internal class Auth {
    class User(val id: String, val email: String?, val password: String?, val phone: String?)
    private class Session(val userId: String) {
        val accessTokens = mutableSetOf<String>()
        var refreshToken: String? = null
    }
    private class Access(val session: Session, val expiresAt: Instant)

    private val users = mutableListOf<User>()
    private val access = HashMap<String, Access>()
    private val refresh = HashMap<String, Session>()
    private val pendingCodes = HashMap<String, String>()
    /** The last code sent to each phone, kept after use for a test's own call. */
    val smsCodes = HashMap<String, String>()
    private val random = SecureRandom()

    fun reset() {
        users.clear()
        access.clear()
        refresh.clear()
        pendingCodes.clear()
        smsCodes.clear()
    }

    /** The user of the request's Bearer token, while that token lives. */
    fun requireUser(call: Call): String =
        userOfToken(bearer(call)) ?: throw HttpError(401, "JWT expired or invalid")

    fun userOfToken(token: String?): String? {
        val entry = access[token] ?: return null
        if (Instant.now().isAfter(entry.expiresAt)) return null.also { access.remove(token) }
        return entry.session.userId
    }

    private fun bearer(call: Call): String? = call.header("Authorization")?.removePrefix("Bearer ")?.trim()

    fun handle(call: Call, path: List<String>): MockResponse = when ("${call.method} ${path.joinToString("/")}") {
        "POST signup" -> signUp(call.jsonObject())
        "POST token" -> token(call.url.queryParameter("grant_type"), call.jsonObject())
        "POST otp" -> otp(call.jsonObject())
        "POST verify" -> verify(call.jsonObject())
        "POST logout" -> logout(call)
        "GET user" -> json(200, userJson(user(requireUser(call))))
        else -> throw HttpError(404, "No existe ${call.method} /auth/v1/${path.joinToString("/")}")
    }

    fun createUser(email: String?, password: String?, phone: String?): User =
        User(UUID.randomUUID().toString(), email, password, phone).also { users += it }

    /** The account and every session of it end. */
    fun deleteUser(userId: String) {
        users.removeIf { it.id == userId }
        access.values.removeIf { it.session.userId == userId }
        refresh.values.removeIf { it.userId == userId }
    }

    private fun signUp(body: Map<String, Any?>): MockResponse {
        val email = (body["email"] as? String)?.trim()?.lowercase()
        val password = body["password"] as? String
        if (email.isNullOrBlank() || !email.contains('@')) throw HttpError(400, "Unable to validate email address: invalid format")
        if (password == null || password.length < 6) throw HttpError(422, "Password should be at least 6 characters.")
        if (users.any { it.email == email }) throw HttpError(422, "User already registered")
        return json(200, session(createUser(email, password, null)))
    }

    private fun token(grantType: String?, body: Map<String, Any?>): MockResponse = when (grantType) {
        "password" -> {
            val email = (body["email"] as? String)?.trim()?.lowercase()
            val user = users.firstOrNull { it.email == email && it.password != null && it.password == body["password"] }
                ?: throw HttpError(400, "Invalid login credentials")
            json(200, session(user))
        }
        // Each refresh token is good once: using it rotates it, a second use is refused.
        "refresh_token" -> {
            val session = refresh.remove(body["refresh_token"]) ?: throw HttpError(400, "Invalid Refresh Token: Refresh Token Not Found")
            json(200, session(user(session.userId), session))
        }
        else -> throw HttpError(400, "unsupported_grant_type")
    }

    private fun otp(body: Map<String, Any?>): MockResponse {
        val phone = (body["phone"] as? String)?.trim()
        if (phone.isNullOrBlank()) throw HttpError(400, "Phone number is required")
        if (body["create_user"] == false && users.none { it.phone == phone }) throw HttpError(422, "Signups not allowed for otp")
        val code = "%06d".format(random.nextInt(1_000_000))
        // The stored code never expires here and a wrong guess leaves it in place; Supabase phone
        // codes lapse after a configured time.
        pendingCodes[phone] = code
        smsCodes[phone] = code
        SupabaseStandIn.log("SMS a $phone: Tu código de IXVABEX es $code")
        return json(200, emptyMap<String, Any?>())
    }

    private fun verify(body: Map<String, Any?>): MockResponse {
        val phone = (body["phone"] as? String)?.trim()
        if (body["type"] != "sms" || phone == null) throw HttpError(400, "Only an sms verification with a phone is supported")
        if (pendingCodes[phone] == null || pendingCodes[phone] != body["token"]) throw HttpError(403, "Token has expired or is invalid")
        pendingCodes.remove(phone)
        val user = users.firstOrNull { it.phone == phone } ?: createUser(null, null, phone)
        return json(200, session(user))
    }

    /** Ends the session of the token used: its access tokens and its refresh token. */
    private fun logout(call: Call): MockResponse {
        requireUser(call)
        val session = access.getValue(bearer(call)!!).session
        session.accessTokens.forEach(access::remove)
        session.refreshToken?.let(refresh::remove)
        return empty(204)
    }

    /** The Google sign-in service is not rebuilt: one fixed stand-in Google account is signed in. */
    fun authorize(call: Call): MockResponse {
        if (call.url.queryParameter("provider") != "google") throw HttpError(400, "Unsupported provider: provider is not enabled")
        val redirectTo = call.url.queryParameter("redirect_to") ?: throw HttpError(400, "redirect_to is required")
        val user = users.firstOrNull { it.email == GOOGLE_EMAIL } ?: createUser(GOOGLE_EMAIL, null, null)
        val session = session(user)
        val fragment = listOf("access_token", "expires_in", "refresh_token", "token_type")
            .map { it to session[it].toString() }
            .plus(listOfNotNull(call.url.queryParameter("state")?.let { "state" to it }))
            .joinToString("&") { (name, value) -> "$name=${URLEncoder.encode(value, Charsets.UTF_8).replace("+", "%20")}" }
        return MockResponse().setResponseCode(302).setHeader("Location", "$redirectTo#$fragment")
    }

    private fun session(user: User, existing: Session? = null): Map<String, Any?> {
        val session = existing ?: Session(user.id)
        val ttl = SupabaseStandIn.tokenTtlSeconds
        val expiresAt = Instant.now().plusSeconds(ttl)
        val accessToken = randomToken(32)
        val refreshToken = randomToken(16)
        // Access tokens here are random URL-safe strings checked against this map; Supabase issues
        // signed JWTs, so anything that decodes the token's claims finds none in these.
        access[accessToken] = Access(session, expiresAt)
        session.accessTokens += accessToken
        session.refreshToken = refreshToken
        refresh[refreshToken] = session
        return mapOf(
            "access_token" to accessToken, "token_type" to "bearer", "expires_in" to ttl,
            "expires_at" to expiresAt.epochSecond, "refresh_token" to refreshToken, "user" to userJson(user),
        )
    }

    private fun user(id: String): User = users.firstOrNull { it.id == id } ?: throw HttpError(404, "User not found")

    private fun userJson(user: User) = mapOf("id" to user.id, "email" to user.email, "phone" to user.phone, "role" to "authenticated")

    private fun randomToken(bytes: Int): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))

    private companion object {
        const val GOOGLE_EMAIL = "cuenta.google@example.com"
    }
}
