// Stand-in for the Supabase project the app talks to (tests and the start command only): the PostgREST RPCs
// (rest/v1/rpc/<name>) the app calls: public profile cards, discovery candidates with their distances, the
// blocked ids, photo reordering, the device session record, and deleting one's own profile data.
package com.ixvabex.stub

import java.time.LocalDate
import java.time.Period
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import okhttp3.mockwebserver.MockResponse

internal class Rpc(private val rest: Rest) {
    private val store get() = SupabaseStandIn.store
    private val cardSelect = rest.parseSelect(
        "id,display_name,birth_year,birth_date,province,gender,pronouns,municipality,occupation,university," +
            "instagram_username,spotify_url,bio,intent,is_verified,is_active,created_at,last_active_at,boosted_until," +
            "photos(id,storage_path,position,is_primary),user_interests(interest:interests(label))",
    )

    /**
     * Arguments are picked out by name, and extra or misspelt keys are ignored. PostgREST chooses
     * the function by the argument names it receives and answers a set that fits none with 404.
     * Calls by GET, which PostgREST also allows for read-only functions, never reach here.
     */
    fun call(name: String, caller: Caller, args: Map<String, Any?>): MockResponse = when (name) {
        "accessible_profile_cards" -> json(200, cards(caller, args["p_profile_ids"] as? List<*> ?: throw HttpError(400, "p_profile_ids is required")))
        "discovery_profile_distances" -> json(200, distances(caller, args))
        "discovery_blocked_profile_ids" -> json(200, blockedIds(caller))
        "reorder_profile_photo" -> reorder(caller, args["p_photo_id"], (args["p_position"] as? Number)?.toLong())
        "register_current_session" -> {
            val deviceId = args["p_device_id"] as? String ?: throw HttpError(400, "p_device_id is required")
            val sessions = store.table("device_sessions")
            sessions.rows.removeIf { it["user_id"] == caller.userId && it["device_id"] == deviceId }
            store.insert(sessions.name, mapOf("user_id" to caller.userId, "device_id" to deviceId, "platform" to args["p_platform"]))
            empty(204)
        }
        "revoke_current_session" -> {
            store.rows("device_sessions").removeIf { it["user_id"] == caller.userId && it["device_id"] == args["p_device_id"] }
            empty(204)
        }
        "delete_my_profile_data" -> {
            caller.profileId?.let(store::deleteProfile)
            empty(204)
        }
        else -> throw HttpError(404, "Could not find the function public.$name in the schema cache")
    }

    /**
     * The cards of those ids the caller may see: active and not blocking the caller, in the order asked. Those the
     * caller blocked stay visible to the caller (ProfileViewModel's blocked list reads their cards here).
     */
    private fun cards(caller: Caller, ids: List<*>): List<Map<String, Any?>> {
        val profiles = store.table("profiles")
        return ids.distinct().mapNotNull { id -> profiles.rows.firstOrNull { it["id"] == id } }
            .filter { p -> p["is_active"] == true && store.rows("blocks").none { it["blocker_profile_id"] == p["id"] && it["blocked_profile_id"] == caller.profileId } }
            .map { rest.project(profiles, it, cardSelect) }
    }

    /**
     * Active profiles other than the caller's, not yet liked or passed, not blocked either way, matching the
     * filters; nearest first (unknown distances last), then oldest profile, paged by p_limit/p_offset.
     */
    private fun distances(caller: Caller, args: Map<String, Any?>): List<Map<String, Any?>> {
        val me = caller.profileId
        fun number(name: String) = (args[name] as? Number)?.toInt()
        fun text(name: String) = (args[name] as? String)?.takeIf(String::isNotBlank)
        val ages = (number("p_min_age") ?: 18)..(number("p_max_age") ?: 99)
        val maxKm = number("p_max_distance_km")
        val seen = (store.rows("likes") + store.rows("passes")).filter { it["from_profile_id"] == me }.map { it["to_profile_id"] }.toSet()
        val today = LocalDate.now()
        return store.rows("profiles")
            .filter { profile ->
                val birth = (profile["birth_date"] as? String)?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
                    ?: LocalDate.of((profile["birth_year"] as? Number)?.toInt() ?: today.year, 1, 1)
                profile["is_active"] == true && profile["id"] != me && profile["id"] !in seen &&
                    !store.blockedEitherWay(me, profile["id"]) &&
                    Period.between(birth, today).years in ages &&
                    matches(text("p_gender"), profile["gender"]) && matches(text("p_intent"), profile["intent"]) &&
                    matches(text("p_province"), profile["province"]) &&
                    (args["p_verified_only"] != true || profile["is_verified"] == true) &&
                    (text("p_interest") == null || labels(profile["id"]).any { it.equals(text("p_interest"), ignoreCase = true) })
            }
            .map { it to distanceKm(cell(me), cell(it["id"])) }
            .filter { (_, km) -> km == null || maxKm == null || km <= maxKm }
            .sortedWith(compareBy<Pair<Row, Int?>, Int?>(nullsLast()) { it.second }.thenBy { it.first["created_at"] as String? }.thenBy { it.first["id"] as String })
            .drop(number("p_offset") ?: 0)
            .take(number("p_limit") ?: 60)
            .map { (profile, km) -> mapOf("profile_id" to profile["id"], "distance_km" to km) }
    }

    private fun matches(wanted: String?, value: Any?) = wanted == null || wanted.equals(value as? String, ignoreCase = true)

    private fun labels(profileId: Any?): List<String> = store.rows("user_interests").filter { it["profile_id"] == profileId }
        .mapNotNull { link -> store.rows("interests").firstOrNull { it["id"] == link["interest_id"] }?.get("label") as? String }

    /** locations.geohash_prefix holds "lat:lon" as counts of a 0.05° grid (the app rounds to the nearest point). */
    private fun cell(profileId: Any?): Pair<Double, Double>? {
        val prefix = store.rows("locations").firstOrNull { it["profile_id"] == profileId }?.get("geohash_prefix") as? String ?: return null
        val lat = prefix.substringBefore(':').toIntOrNull() ?: return null
        val lon = prefix.substringAfter(':').toIntOrNull() ?: return null
        return lat * 0.05 to lon * 0.05
    }

    /** Great-circle distance in whole kilometres. */
    private fun distanceKm(a: Pair<Double, Double>?, b: Pair<Double, Double>?): Int? {
        if (a == null || b == null) return null
        val (lat1, lon1) = Math.toRadians(a.first) to Math.toRadians(a.second)
        val (lat2, lon2) = Math.toRadians(b.first) to Math.toRadians(b.second)
        val h = sin((lat2 - lat1) / 2).pow(2) + cos(lat1) * cos(lat2) * sin((lon2 - lon1) / 2).pow(2)
        return (2 * 6371.0 * asin(sqrt(h))).roundToInt()
    }

    private fun blockedIds(caller: Caller): List<Any?> = store.rows("blocks").mapNotNull {
        when (caller.profileId) {
            null -> null
            it["blocker_profile_id"] -> it["blocked_profile_id"]
            it["blocked_profile_id"] -> it["blocker_profile_id"]
            else -> null
        }
    }.distinct()

    /** Moves one of the caller's photos to a position, swapping with the photo that held it. */
    private fun reorder(caller: Caller, photoId: Any?, position: Long?): MockResponse {
        if (position == null || position !in 0L..5L) throw HttpError(400, "p_position must be between 0 and 5")
        val photos = store.table("photos")
        val photo = photos.rows.firstOrNull { it["id"] == photoId } ?: throw HttpError(404, "photo not found")
        if (caller.profileId == null || photo["profile_id"] != caller.profileId) throw HttpError(403, "not the caller's photo")
        photos.rows.firstOrNull { it !== photo && it["profile_id"] == caller.profileId && it["position"] == position }
            ?.let { store.update(photos, it, mapOf("position" to photo["position"])) }
        store.update(photos, photo, mapOf("position" to position))
        return empty(204)
    }
}
