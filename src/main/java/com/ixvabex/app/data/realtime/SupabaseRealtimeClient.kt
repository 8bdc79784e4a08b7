/*
 * Keeps a live channel for one chat. connect opens the WebSocket and starts a heartbeat timer,
 * onOpen joins the channel with the message filter and the token, incoming frames are routed by
 * topic and event to onMessage or onTyping, and disconnect leaves the channel and closes the
 * socket. socket and heartbeat are shared between the caller's thread, the timer thread and
 * OkHttp's thread, so every change to them is synchronized on the instance. Every outgoing frame
 * takes a fresh ref from a single counter.
 */
package com.ixvabex.app.data.realtime

import com.ixvabex.app.data.remote.RemoteMessageDto
import com.ixvabex.app.data.remote.SupabaseApiFactory
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * One conversation's Supabase Realtime channel over a Phoenix socket: new message rows
 * (postgres_changes INSERT on public.messages of that conversation) and the partner's typing
 * broadcasts. Callbacks run on OkHttp's socket thread.
 */
class SupabaseRealtimeClient(
    private val accessToken: String,
    private val conversationId: String,
    private val onMessage: (RemoteMessageDto) -> Unit,
    private val onTyping: (Boolean) -> Unit,
) {
    private val topic = "realtime:messages:$conversationId"
    /**
     * Phoenix matches replies to requests by ref. Each frame takes the next number, starting at 1.
     */
    private val ref = AtomicInteger(0)

    /**
     * This field is volatile because send reads it without the lock, from the timer thread and
     * from callers' threads.
     */
    @Volatile
    private var socket: WebSocket? = null
    private var heartbeat: ScheduledExecutorService? = null

    @Synchronized
    fun connect() {
        // A second connect while a socket exists does nothing, so a second timer is never started.
        if (socket != null) return
        // The HTTPS project URL becomes a wss URL on the same host, and the anon key goes in the
        // query string.
        val url = SupabaseApiFactory.baseUrl.replaceFirst("https://", "wss://") +
            "/realtime/v1/websocket?apikey=${SupabaseApiFactory.anonKey}&vsn=1.0.0"
        // newWebSocket returns at once; the join is sent later, from onOpen on OkHttp's thread.
        socket = client.newWebSocket(Request.Builder().url(url).build(), listener)
        // Phoenix closes a socket that has not sent a heartbeat for about a minute.
        heartbeat = Executors.newSingleThreadScheduledExecutor().also { timer ->
            timer.scheduleAtFixedRate(
                { send("phoenix", "heartbeat", JSONObject()) },
                HEARTBEAT_SECONDS,
                HEARTBEAT_SECONDS,
                TimeUnit.SECONDS
            )
        }
    }

    @Synchronized
    fun disconnect() {
        // The timer is stopped first, so no heartbeat is queued after the leave frame.
        heartbeat?.shutdownNow()
        heartbeat = null
        // phx_leave is queued before close is called, and OkHttp transmits frames already queued
        // before it sends the close frame.
        socket?.let { ws ->
            send(topic, "phx_leave", JSONObject())
            ws.close(NORMAL_CLOSURE, null)
        }
        // After this line, send does nothing, so a later sendTyping is dropped.
        socket = null
    }

    /**
     * The typing flag is sent as a broadcast on the channel topic. Because the join config sets
     * self to false, only the other participants receive it.
     */
    fun sendTyping(isTyping: Boolean) {
        send(
            topic,
            "broadcast",
            JSONObject()
                .put("type", "broadcast")
                .put("event", "typing")
                .put("payload", JSONObject().put("typing", isTyping))
        )
    }

    private fun join(webSocket: WebSocket) {
        // The server-side filter limits the changes to inserts on this conversation's rows,
        // written in the PostgREST eq. form.
        val changes = JSONObject()
            .put("event", "INSERT")
            .put("schema", "public")
            .put("table", "messages")
            .put("filter", "conversation_id=eq.$conversationId")
        val config = JSONObject()
            // The user's own typing is not echoed back to them.
            .put("broadcast", JSONObject().put("self", false))
            .put("presence", JSONObject().put("key", ""))
            .put("postgres_changes", JSONArray().put(changes))
        // The access token lets the server apply the messages policies to what it pushes.
        val payload = JSONObject().put("config", config).put("access_token", accessToken)
        // The join is sent through the socket given to onOpen rather than through the field,
        // because onOpen can run before connect has assigned socket.
        webSocket.send(frame(topic, "phx_join", payload))
    }

    private fun send(topic: String, event: String, payload: JSONObject) {
        // Does nothing when there is no socket, either before connect or after a failure or
        // disconnect.
        socket?.send(frame(topic, event, payload))
    }

    /**
     * Each frame has the shape {topic, event, payload, ref}, the JSON message layout of Phoenix
     * protocol 1.0.0 that the URL asks for.
     */
    private fun frame(topic: String, event: String, payload: JSONObject): String = JSONObject()
        .put("topic", topic)
        .put("event", event)
        .put("payload", payload)
        .put("ref", ref.incrementAndGet().toString())
        .toString()

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            join(webSocket)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // A frame that is not for this channel or can't be read is skipped; the chat's polling
            // still brings the messages.
            runCatching {
                val frame = JSONObject(text)
                // runCatching is inline, so these returns leave onMessage itself.
                if (frame.optString("topic") != topic) return
                val payload = frame.optJSONObject("payload") ?: return
                when (frame.optString("event")) {
                    "postgres_changes" -> {
                        val data = payload.optJSONObject("data") ?: return
                        // The event type is checked again here, even though the join asked only
                        // for inserts.
                        if (data.optString("type") != "INSERT") return
                        val record = data.optJSONObject("record") ?: return
                        // The record is re-serialized and then read with the same DTO used for
                        // REST rows, so its columns map by the same names.
                        messageAdapter.fromJson(record.toString())?.let(onMessage)
                    }
                    "broadcast" -> if (payload.optString("event") == "typing") {
                        // A missing inner payload or a missing flag counts as not typing.
                        onTyping(payload.optJSONObject("payload")?.optBoolean("typing") == true)
                    }
                }
            }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // Realtime is an extra: polling keeps the chat current, so the socket is just dropped.
            synchronized(this@SupabaseRealtimeClient) {
                // Only the socket currently held is cleared. A failure reported for an older
                // socket after a reconnect leaves the new socket and its timer running. This block
                // locks the same monitor as the @Synchronized methods.
                if (socket === webSocket) {
                    heartbeat?.shutdownNow()
                    heartbeat = null
                    socket = null
                }
            }
        }
    }

    private companion object {
        /**
         * A 25-second interval stays well inside the server timeout noted in connect.
         */
        const val HEARTBEAT_SECONDS = 25L
        const val NORMAL_CLOSURE = 1000

        /**
         * A single OkHttp client is shared by every instance, so all chats reuse its threads and
         * connection pool.
         */
        val client: OkHttpClient by lazy { OkHttpClient() }
        val messageAdapter by lazy {
            Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter(RemoteMessageDto::class.java)
        }
    }
}
