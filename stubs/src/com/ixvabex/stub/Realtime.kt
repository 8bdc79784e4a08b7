// Stand-in for the Supabase project the app talks to (tests and the start command only): Realtime
// (wss://…/realtime/v1/websocket). Phoenix channel frames {topic, event, payload, ref}: phx_join and heartbeat
// answered ok, phx_leave, broadcasts relayed to the other sockets on the topic, and an INSERT the store makes
// pushed as postgres_changes to the sockets whose join asked for it and whose user may read the row.
package com.ixvabex.stub

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse

internal class Realtime {
    /** One channel joined on one socket; [changes] are the join's postgres_changes, numbered as the reply tells. */
    private class Join(val socket: WebSocket, val topic: String, val userId: String?, val broadcastSelf: Boolean, val changes: List<Map<String, Any?>>)

    private val sockets = mutableSetOf<WebSocket>()
    private val joins = mutableListOf<Join>()

    fun reset() {
        sockets.forEach { it.close(1001, "reset") }
        sockets.clear()
        joins.clear()
    }

    fun upgrade(): MockResponse = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(SupabaseStandIn.lock) { sockets += webSocket; Unit }
        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(SupabaseStandIn.lock) {
            runCatching { receive(webSocket, text) }.onFailure { SupabaseStandIn.log("realtime: trama ilegible ($it)") }
            Unit
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            drop(webSocket)
        }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = drop(webSocket)
    })

    private fun drop(socket: WebSocket) = synchronized(SupabaseStandIn.lock) {
        sockets -= socket
        joins.removeIf { it.socket === socket }
        Unit
    }

    @Suppress("UNCHECKED_CAST")
    private fun receive(socket: WebSocket, text: String) {
        val frame = Json.read(text) as? Map<String, Any?> ?: return
        val topic = frame["topic"] as? String ?: return
        val ref = frame["ref"]
        val payload = frame["payload"] as? Map<String, Any?> ?: emptyMap()
        when (frame["event"]) {
            "heartbeat" -> reply(socket, topic, ref, emptyMap<String, Any?>())
            "phx_join" -> {
                val config = payload["config"] as? Map<String, Any?> ?: emptyMap()
                val changes = (config["postgres_changes"] as? List<Map<String, Any?>>).orEmpty()
                    .mapIndexed { i, change -> change + ("id" to (i + 1).toLong()) }
                val userId = (payload["access_token"] as? String)?.let(SupabaseStandIn.auth::userOfToken)
                if (changes.isNotEmpty() && userId == null) return reply(socket, topic, ref, mapOf("reason" to "Invalid JWT"), "error")
                joins.removeIf { it.socket === socket && it.topic == topic }
                val self = ((config["broadcast"] as? Map<*, *>)?.get("self")) == true
                joins += Join(socket, topic, userId, self, changes)
                reply(socket, topic, ref, mapOf("postgres_changes" to changes))
            }
            "phx_leave" -> {
                joins.removeIf { it.socket === socket && it.topic == topic }
                reply(socket, topic, ref, emptyMap<String, Any?>())
            }
            "broadcast" -> joins.filter { it.topic == topic && (it.socket !== socket || it.broadcastSelf) }
                .forEach { send(it.socket, topic, "broadcast", payload, null) }
            else -> reply(socket, topic, ref, mapOf("reason" to "unknown event"), "error")
        }
    }

    /** A row the store inserted, pushed to each join whose postgres_changes match it and whose user may read it. */
    fun inserted(table: String, row: Map<String, Any?>) {
        // Only rows the store inserts are ever pushed; Supabase Realtime also sends UPDATE and
        // DELETE changes to joins that subscribe to them.
        for (join in joins) {
            val userId = join.userId ?: continue
            val ids = join.changes.filter { change ->
                change["table"] == table && change["event"] in setOf("INSERT", "*") && matches(change["filter"] as? String, row)
            }.map { it["id"] }
            if (ids.isEmpty() || !canRead(table, row, Caller(userId, SupabaseStandIn.store.profileIdOf(userId)))) continue
            val data = mapOf(
                "schema" to "public", "table" to table, "type" to "INSERT", "commit_timestamp" to row["created_at"],
                "record" to row, "errors" to null,
            )
            send(join.socket, join.topic, "postgres_changes", mapOf("ids" to ids, "data" to data), null)
        }
    }

    /** Realtime filters are "column=eq.value". */
    private fun matches(filter: String?, row: Map<String, Any?>): Boolean {
        // Only the eq operator is understood here; a filter using another operator that Supabase
        // Realtime accepts, such as neq or in, matches no row.
        if (filter.isNullOrBlank()) return true
        val column = filter.substringBefore('=')
        val expression = filter.substringAfter('=')
        return expression.startsWith("eq.") && row[column]?.toString() == expression.removePrefix("eq.")
    }

    private fun reply(socket: WebSocket, topic: String, ref: Any?, response: Any?, status: String = "ok") =
        send(socket, topic, "phx_reply", mapOf("status" to status, "response" to response), ref)

    private fun send(socket: WebSocket, topic: String, event: String, payload: Any?, ref: Any?) {
        socket.send(Json.write(mapOf("topic" to topic, "event" to event, "payload" to payload, "ref" to ref)))
    }
}
