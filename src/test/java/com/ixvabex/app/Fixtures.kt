/*
 * Seeds SupabaseStandIn for the UI tests: accounts, complete profiles with photos, interests and a
 * location, and the session the app restores on launch. signIn goes through the app's own API, so
 * the session holds what the app would receive. store saves that session and opens it, and profile
 * writes the rows a discoverable profile needs. person wraps profile for everyone other than the
 * signed-in user: it creates an account from the lowercased name and a profile aged years, at HERE
 * by default.
 */
package com.ixvabex.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.ixvabex.app.core.model.UserSession
import com.ixvabex.app.data.remote.SupabaseApiFactory
import com.ixvabex.app.data.remote.SupabaseAuthRequest
import com.ixvabex.app.data.session.SecureSessionStore
import com.ixvabex.app.data.session.SessionManager
import com.ixvabex.stub.SupabaseStandIn
import java.time.LocalDate
import kotlinx.coroutines.runBlocking

/** Accounts and profiles on the stand-in, shared by the tests. */
object Fixtures {
    /**
     * One password for every account, including those made by person, so any of them can sign in.
     */
    const val PASSWORD = "secreto123"

    /**
     * Fetched again from ApplicationProvider on each access.
     */
    val context: Context get() = ApplicationProvider.getApplicationContext()

    /** A stand-in account signed in through the app's own API: the session the app itself would hold. */
    fun signIn(email: String, create: Boolean = true): UserSession = runBlocking {
        // With create false, the account must already exist.
        if (create) SupabaseStandIn.createUser(email, PASSWORD)
        // The !! operators turn a missing API, token or user into an immediate
        // NullPointerException in the test.
        val response = SupabaseApiFactory.create()!!.signIn(request = SupabaseAuthRequest(email, PASSWORD))
        UserSession(response.accessToken!!, response.user!!.id, response.user!!.email, response.refreshToken)
    }

    /** [session] stored and opened as after a sign-in, so the next launch restores it. */
    fun store(session: UserSession): UserSession {
        // Saving lets the next launch restore the session, and opening makes it current in this
        // process at once.
        SecureSessionStore(context).save(session)
        SessionManager.open(session)
        return session
    }

    /**
     * A complete, active profile of [userId] with [photos] stored photos (the first primary), its interests and,
     * when [cell] is given, a location ("lat:lon" counts of the 0.05° grid). Returns the profile id.
     */
    fun profile(
        userId: String,
        name: String,
        birthDate: LocalDate = LocalDate.now().minusYears(25),
        province: String = "Santo Domingo",
        photos: Int = 2,
        interests: List<String> = listOf("Música", "Playa"),
        cell: String? = null,
        extra: Map<String, Any?> = emptyMap(),
    ): String {
        // extra is added last, so its keys override the defaults and can add columns such as
        // created_at or is_verified.
        val id = SupabaseStandIn.insertRow(
            "profiles",
            mapOf(
                "auth_user_id" to userId, "display_name" to name, "birth_date" to birthDate.toString(),
                "birth_year" to birthDate.year.toLong(), "province" to province, "bio" to "Hola, soy $name",
            ) + extra,
        )["id"] as String
        // Photo i is stored at "$id/i_foto.jpg" with position i, and only photo 0 is primary.
        repeat(photos) { index ->
            val path = "$id/${index}_foto.jpg"
            SupabaseStandIn.putObject("profile-photos", path, byteArrayOf(1, 2, 3))
            SupabaseStandIn.insertRow(
                "photos",
                mapOf("profile_id" to id, "storage_path" to path, "position" to index.toLong(), "is_primary" to (index == 0)),
            )
        }
        // Interests are looked up by label among the existing interest rows; a label that is not
        // found gives a null interest_id.
        val interestIds = SupabaseStandIn.rows("interests").associate { it["label"] to it["id"] }
        interests.forEach { SupabaseStandIn.insertRow("user_interests", mapOf("profile_id" to id, "interest_id" to interestIds[it])) }
        cell?.let { SupabaseStandIn.insertRow("locations", mapOf("profile_id" to id, "province" to province, "geohash_prefix" to it)) }
        // is_active is set only for 2 to 6 photos; with any other count the row keeps whatever
        // value it had.
        if (photos in 2..6) SupabaseStandIn.updateRow("profiles", id, mapOf("is_active" to true))
        return id
    }
}

/** My cell ("lat:lon" in 0.05° steps): one step north is 6 km away, two 11 km, ten 56 km. */
internal const val HERE = "370:-1400"

/** Someone else's active profile with two photos; returns its id. */
internal fun person(
    name: String, cell: String? = HERE, years: Long = 25, province: String = "Santo Domingo",
    interests: List<String> = listOf("Música"), extra: Map<String, Any?> = emptyMap(),
): String = Fixtures.profile(
    SupabaseStandIn.createUser("${name.lowercase()}@example.com", Fixtures.PASSWORD), name,
    LocalDate.now().minusYears(years), province, interests = interests, cell = cell, extra = extra,
)
