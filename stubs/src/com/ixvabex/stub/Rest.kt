// Stand-in for the Supabase project the app talks to (tests and the start command only): PostgREST (rest/v1).
// A generic engine over the store: filters (col=eq.v, col=is.null, or=(...)), select with embedded relations
// found from the foreign keys, order, limit/offset, and POST/PATCH/DELETE with Prefer (return, resolution);
// plus the row policies: a caller reads and writes only what is theirs or meant for them. RPCs: Rpc.kt.
package com.ixvabex.stub

import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse

/** The signed-in user and their profile (null until they made one). */
internal class Caller(val userId: String, val profileId: String?)

/** One item of a select: a column (alias:name) or an embedded table with its own select. */
internal class Field(val alias: String, val name: String, val embed: List<Field>?)

internal class Rest {
    private val store get() = SupabaseStandIn.store
    private val rpc = Rpc(this)

    @Suppress("UNCHECKED_CAST")
    fun handle(call: Call, userId: String, path: List<String>): MockResponse {
        val caller = Caller(userId, store.profileIdOf(userId))
        if (path.size == 2 && path[0] == "rpc" && call.method == "POST") {
            return rpc.call(path[1], caller, call.json() as? Map<String, Any?> ?: emptyMap())
        }
        if (path.size != 1) throw HttpError(404, "No existe /rest/v1/${path.joinToString("/")}")
        val table = store.table(path[0])
        val select = parseSelect(call.url.queryParameter("select") ?: "*")
        val prefer = call.header("Prefer").orEmpty()
        val answer = { status: Int, rows: List<Row> ->
            if ("return=representation" in prefer) json(status, rows.map { project(table, it, select) }) else empty(if (status == 200) 204 else status)
        }
        // Results always go out as a JSON array. PostgREST answers the single-object Accept header
        // with one object, and with 406 unless exactly one row matches. This stub never does that.
        return when (call.method) {
            "GET" -> json(200, read(table, caller, call.url).map { project(table, it, select) })
            "POST" -> answer(201, insert(table, caller, call.json(), prefer))
            "PATCH" -> answer(200, update(table, caller, call.url, call.jsonObject()))
            "DELETE" -> answer(200, delete(table, caller, call.url))
            else -> throw HttpError(405, "Método no permitido")
        }
    }

    private fun read(table: Table, caller: Caller, url: HttpUrl): List<Row> {
        val matches = filter(table, url)
        var rows = table.rows.filter { canRead(table.name, it, caller) && matches(it) }
        url.queryParameter("order")?.let { rows = rows.sortedWith(order(table, it)) }
        return rows.drop(url.queryParameter("offset")?.toIntOrNull() ?: 0).take(url.queryParameter("limit")?.toIntOrNull() ?: Int.MAX_VALUE)
    }

    @Suppress("UNCHECKED_CAST")
    private fun insert(table: Table, caller: Caller, body: Any?, prefer: String): List<Row> {
        val items = (if (body is List<*>) body else listOf(body)).map { it as? Map<String, Any?> ?: throw HttpError(400, "Se esperaba un objeto JSON") }
        val written = mutableListOf<Row>()
        for (values in items) {
            val row = store.newRow(table, values)
            if (!canWrite(table.name, row, caller, inserting = true)) refuse(table)
            // Conflicts are found by the table's primary key only, and on_conflict is ignored.
            // PostgREST upserts on the unique columns that on_conflict names.
            val existing = table.find(row)
            when {
                existing == null -> written += store.add(table, row)
                "resolution=merge-duplicates" in prefer -> {
                    if (!canWrite(table.name, existing, caller)) refuse(table)
                    store.update(table, existing, values)
                    written += existing
                }
                "resolution=ignore-duplicates" in prefer -> Unit
                else -> store.add(table, row) // refused there as a duplicate key (409)
            }
        }
        return written
    }

    private fun update(table: Table, caller: Caller, url: HttpUrl, changes: Map<String, Any?>): List<Row> {
        changes.keys.firstOrNull { it !in table.columns }?.let { throw HttpError(400, "Could not find the '$it' column of '${table.name}' in the schema cache") }
        val rows = table.rows.filter(filter(table, url))
        // A write that touches a row the caller may not write is refused as a whole.
        if (rows.any { !canWrite(table.name, it, caller) || !canWrite(table.name, it + changes, caller) }) refuse(table)
        rows.forEach { store.update(table, it, changes) }
        return rows
    }

    private fun delete(table: Table, caller: Caller, url: HttpUrl): List<Row> {
        val rows = table.rows.filter(filter(table, url))
        // This stub refuses the whole call with 403 here, and likewise in update above. PostgreSQL
        // row-level security instead silently leaves the rows the caller may not write out of an
        // UPDATE or DELETE, so nothing fails.
        if (rows.any { !canWrite(table.name, it, caller) }) refuse(table)
        rows.forEach { store.delete(table, it) }
        return rows
    }

    private fun refuse(table: Table): Nothing = throw HttpError(403, "new row violates row-level security policy for table \"${table.name}\"")

    /** Every filter of the query, ANDed; each is "op.value", "or" holds a list of col.op.value. */
    private fun filter(table: Table, url: HttpUrl): (Row) -> Boolean {
        val conditions = url.queryParameterNames.filter { it !in RESERVED }.flatMap { name ->
            url.queryParameterValues(name).map { value ->
                if (name == "or") {
                    // The or list is split at every comma and takes only col.op.value items.
                    // Nested and(...)/or(...) groups and in.(...) lists inside it therefore fail
                    // here, though PostgREST accepts them.
                    val parts = value.orEmpty().removePrefix("(").removeSuffix(")").split(',')
                        .map { condition(table, it.substringBefore('.'), it.substringAfter('.')) }
                    val any: (Row) -> Boolean = { row -> parts.any { it(row) } }
                    any
                } else {
                    condition(table, name, value.orEmpty())
                }
            }
        }
        return { row -> conditions.all { it(row) } }
    }

    private fun condition(table: Table, column: String, expression: String): (Row) -> Boolean {
        if (column !in table.columns) throw HttpError(400, "column ${table.name}.$column does not exist")
        val value = expression.substringAfter('.')
        // Only eq, neq, in and is are known. The not. prefix and other PostgREST operators such as
        // gt, lt, like and ilike give 400 here.
        return when (expression.substringBefore('.', "")) {
            "eq" -> { row -> text(row[column]) == value }
            "neq" -> { row -> row[column] != null && text(row[column]) != value }
            "in" -> value.removePrefix("(").removeSuffix(")").split(',').map(String::trim).toSet().let { values -> { row -> text(row[column]) in values } }
            "is" -> when (value) {
                "null" -> { row -> row[column] == null }
                "true", "false" -> { row -> row[column] == value.toBoolean() }
                else -> throw HttpError(400, "failed to parse filter (is.$value)")
            }
            else -> throw HttpError(400, "failed to parse filter ($column=$expression)")
        }
    }

    /** "a.asc,b.desc": ascending puts nulls last and descending first, as PostgreSQL does. */
    @Suppress("UNCHECKED_CAST")
    private fun order(table: Table, spec: String): Comparator<Row> = spec.split(',').map { part ->
        val column = part.substringBefore('.')
        if (column !in table.columns) throw HttpError(400, "column ${table.name}.$column does not exist")
        val ascending = Comparator<Row> { a, b ->
            nullsLast(naturalOrder<Comparable<Any>>()).compare(a[column] as Comparable<Any>?, b[column] as Comparable<Any>?)
        }
        // Only desc is looked for, so the nullsfirst and nullslast modifiers are ignored here,
        // although PostgREST honours them.
        if (part.split('.').contains("desc")) ascending.reversed() else ascending
    }.reduce { all, next -> all.thenComparing(next) }

    fun parseSelect(text: String): List<Field> = splitTopLevel(text).map { item ->
        val head = item.substringBefore('(').trim()
        val embed = if ('(' in item) parseSelect(item.substringAfter('(').substringBeforeLast(')')) else null
        Field(head.substringBefore(':'), head.substringAfter(':'), embed)
    }

    private fun splitTopLevel(text: String): List<String> {
        val parts = mutableListOf<String>()
        var depth = 0
        var start = 0
        text.forEachIndexed { i, c ->
            when (c) {
                '(' -> depth++
                ')' -> depth--
                ',' -> if (depth == 0) parts += text.substring(start, i).also { start = i + 1 }
            }
        }
        return (parts + text.substring(start)).map(String::trim).filter(String::isNotEmpty)
    }

    /** The selected columns of a row; an embedded table joins through the one foreign key between the two. */
    fun project(table: Table, row: Map<String, Any?>, fields: List<Field>): Map<String, Any?> {
        val out = LinkedHashMap<String, Any?>()
        for (field in fields) {
            when {
                field.name == "*" -> table.columns.forEach { out[it] = row[it] }
                field.embed == null -> {
                    if (field.name !in table.columns) throw HttpError(400, "column ${table.name}.${field.name} does not exist")
                    out[field.alias] = row[field.name]
                }
                else -> {
                    val child = store.table(field.name)
                    val toMany = child.columns.filter { Store.REFERENCES[it] == table.name }
                    val toOne = table.columns.filter { Store.REFERENCES[it] == child.name }
                    out[field.alias] = when {
                        // Embedded rows are never passed through canRead. PostgREST embeds through
                        // ordinary queries, which the child table's row policies filter.
                        toMany.size == 1 -> child.rows.filter { it[toMany[0]] == row["id"] }.map { project(child, it, field.embed) }
                        toOne.size == 1 -> child.rows.firstOrNull { it["id"] == row[toOne[0]] }?.let { project(child, it, field.embed) }
                        else -> throw HttpError(400, "Could not find a relationship between '${table.name}' and '${child.name}'")
                    }
                }
            }
        }
        return out
    }

    private fun text(value: Any?): String? = when (value) {
        null -> null
        is Double -> if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()
        else -> value.toString()
    }

    private companion object {
        val RESERVED = setOf("select", "order", "limit", "offset", "on_conflict", "columns")
    }
}

/** Whose row it is: the profile column a policy compares with the caller's profile. */
private fun owner(table: String, row: Map<String, Any?>): Any? = row[
    when (table) {
        "likes", "passes" -> "from_profile_id"
        "blocks" -> "blocker_profile_id"
        "reports" -> "reporter_profile_id"
        "messages" -> "sender_profile_id"
        else -> "profile_id"
    },
]

/** Read policy: own rows, the catalogue, and matches/conversations/messages/reactions one takes part in. */
internal fun canRead(table: String, row: Map<String, Any?>, caller: Caller): Boolean {
    val store = SupabaseStandIn.store
    val me = caller.profileId
    return when (table) {
        "profiles" -> row["auth_user_id"] == caller.userId
        "interests" -> true
        "matches" -> me != null && me in listOf(row["profile_a"], row["profile_b"])
        "conversations" -> me != null && me in store.participants(row["id"])
        "messages" -> me != null && me in store.participants(row["conversation_id"])
        "message_reactions" -> store.rows("messages").any { it["id"] == row["message_id"] && canRead("messages", it, caller) }
        else -> me != null && owner(table, row) == me
    }
}

/** Write policy: one's own rows only; matches, conversations, subscriptions and boosts only by the server. */
internal fun canWrite(table: String, row: Map<String, Any?>, caller: Caller, inserting: Boolean = false): Boolean = when (table) {
    "interests", "matches", "conversations", "subscriptions", "boosts" -> false
    "notifications" -> !inserting && canRead(table, row, caller)
    "messages" -> canRead(table, row, caller) && (!inserting || owner(table, row) == caller.profileId)
    "message_reactions" -> owner(table, row) == caller.profileId && canRead(table, row, caller)
    else -> canRead(table, row, caller)
}
