// Stand-in for the Supabase project the app talks to (tests and the start command only): the database.
// In-memory tables with the columns the app reads or writes, their keys and defaults, foreign keys (ON DELETE
// CASCADE), the activation rule, and the triggers the app relies on: a like notifies and a mutual like makes a
// match with its conversation; a message notifies the other participant and reaches realtime subscribers.
package com.ixvabex.stub

import com.ixvabex.app.core.model.InterestCatalog
import java.text.Normalizer
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.UUID

internal typealias Row = MutableMap<String, Any?>

internal class Table(val name: String, val key: List<String>, columns: String, val defaults: Map<String, Any?>) {
    val columns = columns.split(',')
    val rows = mutableListOf<Row>()
    fun find(values: Map<String, Any?>): Row? = rows.firstOrNull { row -> key.all { row[it] == values[it] } }
}

internal class Store {
    private val tables = LinkedHashMap<String, Table>()
    private var lastNow = Instant.EPOCH

    init {
        reset()
    }

    fun reset() {
        tables.clear()
        table(
            "profiles", "id",
            "id,auth_user_id,display_name,birth_year,birth_date,province,gender,pronouns,municipality,occupation," +
                "university,instagram_username,spotify_url,bio,intent,is_verified,is_active,created_at,last_active_at,boosted_until",
            "is_verified" to false, "is_active" to false,
        )
        table("photos", "id", "id,profile_id,storage_path,position,is_primary,created_at", "is_primary" to false)
        table("interests", "id", "id,slug,label")
        table("user_interests", "profile_id,interest_id", "profile_id,interest_id,created_at")
        table(
            "preferences", "profile_id",
            "profile_id,min_age,max_age,max_distance_km,preferred_gender,preferred_intent,preferred_province,preferred_interest,verified_only",
            "max_distance_km" to 50L, "verified_only" to false,
        )
        table("likes", "from_profile_id,to_profile_id", "from_profile_id,to_profile_id,is_special,created_at", "is_special" to false)
        table("passes", "from_profile_id,to_profile_id", "from_profile_id,to_profile_id,created_at")
        table("matches", "id", "id,profile_a,profile_b,status,created_at", "status" to "active")
        table("conversations", "id", "id,match_id,created_at")
        table(
            "messages", "id", "id,conversation_id,sender_profile_id,body,message_type,reply_to_message_id,created_at,read_at",
            "message_type" to "text",
        )
        table("message_reactions", "message_id,profile_id,emoji", "message_id,profile_id,emoji,created_at")
        table("device_tokens", "profile_id,token", "profile_id,token,platform,app_version,created_at", "platform" to "android")
        table("notifications", "id", "id,profile_id,kind,payload,read_at,created_at", "payload" to emptyMap<String, String>())
        table(
            "notification_preferences", "profile_id", "profile_id,matches_enabled,messages_enabled,interests_enabled",
            "matches_enabled" to true, "messages_enabled" to true, "interests_enabled" to true,
        )
        table("locations", "profile_id", "profile_id,province,geohash_prefix,consented_at")
        table("subscriptions", "id", "id,profile_id,plan,status,starts_at,ends_at")
        table("boosts", "id", "id,profile_id,status,starts_at,ends_at")
        table("verification_requests", "id", "id,profile_id,evidence_path,status,created_at", "status" to "pending")
        table("blocks", "blocker_profile_id,blocked_profile_id", "blocker_profile_id,blocked_profile_id,created_at")
        table("device_sessions", "user_id,device_id", "user_id,device_id,platform,created_at")
        table("reports", "id", "id,reporter_profile_id,reported_profile_id,reason,evidence,created_at", "evidence" to emptyMap<String, String>())
        InterestCatalog.profileInterests.forEach { label -> insert("interests", mapOf("slug" to slug(label), "label" to label)) }
    }

    private fun table(name: String, key: String, columns: String, vararg defaults: Pair<String, Any?>) {
        tables[name] = Table(name, key.split(','), columns, defaults.toMap())
    }

    fun table(name: String): Table = tables[name] ?: throw HttpError(404, "relation \"public.$name\" does not exist")

    fun rows(name: String): MutableList<Row> = table(name).rows

    /** Timestamps strictly increase, so rows made in the same millisecond still sort in the order they were made. */
    fun now(): String {
        var instant = Instant.now().truncatedTo(ChronoUnit.MICROS)
        if (!instant.isAfter(lastNow)) instant = lastNow.plus(1, ChronoUnit.MICROS)
        lastNow = instant
        // The result always has six fraction digits and a Z. PostgreSQL instead writes timestamptz
        // in JSON with a +00:00 offset and drops trailing zero digits.
        return TIMESTAMP.format(instant)
    }

    /** A new row: unknown columns refused, keys and created_at filled in, the rest from the table's defaults. */
    fun newRow(table: Table, values: Map<String, Any?>): Row {
        values.keys.firstOrNull { it !in table.columns }?.let {
            throw HttpError(400, "Could not find the '$it' column of '${table.name}' in the schema cache")
        }
        return table.columns.associateWithTo(LinkedHashMap()) { column ->
            when {
                column in values -> values[column]
                column == "id" && table.key == listOf("id") -> UUID.randomUUID().toString()
                column == "created_at" -> now()
                else -> table.defaults[column]
            }
        }
    }

    /** Inserts as the database would, with constraints and triggers but no caller's policies. */
    fun insert(name: String, values: Map<String, Any?>): Row = table(name).let { add(it, newRow(it, values)) }

    fun add(table: Table, row: Row): Row {
        check(table, null, row)
        table.rows += row
        afterInsert(table, row)
        return row
    }

    fun update(table: Table, row: Row, changes: Map<String, Any?>) {
        check(table, row, LinkedHashMap(row).apply { putAll(changes) })
        row.putAll(changes)
        // One primary photo per profile, as the database keeps it: a new primary demotes the others.
        if (table.name == "photos" && changes["is_primary"] == true) {
            table.rows.filter { it !== row && it["profile_id"] == row["profile_id"] }.forEach { it["is_primary"] = false }
        }
    }

    /** The constraints every write passes: keys, unique auth_user_id, foreign keys, and activation. */
    fun check(table: Table, old: Row?, row: Row) {
        table.key.firstOrNull { row[it] == null }?.let { throw HttpError(400, "null value in column \"$it\" violates not-null constraint") }
        if (table.find(row).let { it != null && it !== old }) {
            throw HttpError(409, "duplicate key value violates unique constraint \"${table.name}_pkey\"")
        }
        if (table.name == "profiles" && row["auth_user_id"] != null &&
            table.rows.any { it !== old && it["auth_user_id"] == row["auth_user_id"] }) {
            throw HttpError(409, "duplicate key value violates unique constraint \"profiles_auth_user_id_key\"")
        }
        for ((column, target) in REFERENCES) {
            val value = row[column] ?: continue
            if (column in table.columns && rows(target).none { it["id"] == value }) {
                throw HttpError(409, "insert or update on table \"${table.name}\" violates foreign key constraint on \"$column\"")
            }
        }
        if (table.name == "profiles" && row["is_active"] == true && old?.get("is_active") != true) {
            val photos = rows("photos").count { it["profile_id"] == row["id"] }
            if (photos !in 2..6) throw HttpError(400, "Un perfil activo necesita entre 2 y 6 fotos (tiene $photos).")
        }
    }

    /** Deletes a row and, as ON DELETE CASCADE would, every row that refers to it. */
    fun delete(table: Table, row: Row) {
        if (!table.rows.removeIf { it === row }) return
        val id = row["id"] ?: return
        if (table.key != listOf("id")) return
        for (other in tables.values) {
            for ((column, target) in REFERENCES) {
                if (target == table.name && column in other.columns) other.rows.filter { it[column] == id }.forEach { delete(other, it) }
            }
        }
    }

    fun deleteProfile(profileId: String) {
        rows("profiles").firstOrNull { it["id"] == profileId }?.let { delete(table("profiles"), it) }
    }

    fun profileIdOf(userId: String): String? = rows("profiles").firstOrNull { it["auth_user_id"] == userId }?.get("id") as String?

    fun blockedEitherWay(a: String?, b: Any?): Boolean = rows("blocks").any {
        (it["blocker_profile_id"] == a && it["blocked_profile_id"] == b) || (it["blocker_profile_id"] == b && it["blocked_profile_id"] == a)
    }

    /** The two profiles of the match a conversation belongs to. */
    fun participants(conversationId: Any?): List<Any?> {
        val matchId = rows("conversations").firstOrNull { it["id"] == conversationId }?.get("match_id")
        val match = rows("matches").firstOrNull { it["id"] == matchId } ?: return emptyList()
        return listOf(match["profile_a"], match["profile_b"])
    }

    private fun afterInsert(table: Table, row: Row) {
        when (table.name) {
            "likes" -> liked(row)
            "messages" -> {
                val sender = row["sender_profile_id"]
                participants(row["conversation_id"]).firstOrNull { it != sender }?.let { other ->
                    notify(other, "message", mapOf("conversation_id" to row["conversation_id"], "message_id" to row["id"], "profile_id" to sender))
                }
                SupabaseStandIn.realtime.inserted(table.name, row)
            }
        }
    }

    /** A like notifies the liked profile; answered by a like, it makes an active match and its conversation. */
    private fun liked(like: Row) {
        val from = like["from_profile_id"]
        val to = like["to_profile_id"]
        notify(to, "interest", mapOf("profile_id" to from, "is_special" to (like["is_special"] == true).toString()))
        val answered = rows("likes").any { it["from_profile_id"] == to && it["to_profile_id"] == from }
        val matched = rows("matches").any { setOf(it["profile_a"], it["profile_b"]) == setOf(from, to) }
        if (!answered || matched) return
        val match = insert("matches", mapOf("profile_a" to to, "profile_b" to from, "status" to "active"))
        val conversation = insert("conversations", mapOf("match_id" to match["id"]))
        for ((profile, other) in listOf(from to to, to to from)) {
            notify(profile, "match", mapOf("match_id" to match["id"], "conversation_id" to conversation["id"], "profile_id" to other))
        }
    }

    /** A notification row, unless the profile switched that kind off (no preferences row: all on). */
    private fun notify(profileId: Any?, kind: String, payload: Map<String, Any?>) {
        val column = mapOf("match" to "matches_enabled", "message" to "messages_enabled", "interest" to "interests_enabled").getValue(kind)
        if (rows("notification_preferences").firstOrNull { it["profile_id"] == profileId }?.get(column) == false) return
        insert("notifications", mapOf("profile_id" to profileId, "kind" to kind, "payload" to payload))
    }

    private fun slug(label: String): String = Normalizer.normalize(label, Normalizer.Form.NFD)
        .replace(Regex("\\p{M}"), "").lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')

    companion object {
        private val TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'").withZone(ZoneOffset.UTC)

        /** Foreign keys: column → referenced table (by id). */
        val REFERENCES = mapOf(
            "profile_id" to "profiles", "from_profile_id" to "profiles", "to_profile_id" to "profiles",
            "profile_a" to "profiles", "profile_b" to "profiles", "sender_profile_id" to "profiles",
            "blocker_profile_id" to "profiles", "blocked_profile_id" to "profiles",
            "reporter_profile_id" to "profiles", "reported_profile_id" to "profiles",
            "interest_id" to "interests", "match_id" to "matches", "conversation_id" to "conversations",
            "message_id" to "messages", "reply_to_message_id" to "messages",
        )
    }
}
