package com.ixvabex.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.ixvabex.app.data.remote.SupabaseApiFactory
import com.ixvabex.stub.SupabaseStandIn
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Instant
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Me (stored session) matched with Luz (her text, my reply, her unread question), Sol (her image, read) and Mar
 * (my text, unread by her). Matches and conversations come from the stand-in's mutual-like trigger.
 */
internal class ChatSeed {
    val me = Fixtures.signIn("yo@example.com")
    /**
     * Likes and messages refer to profile ids, so meId rather than the account's user id is used
     * as sender.
     */
    val meId = Fixtures.profile(me.userId, "Yo")
    val luzId = person("Luz")
    val luz = conversationWith(luzId)
    /**
     * Kept so the reply test can compare reply_to_message_id with it.
     */
    val hola = message(luz, luzId, "Hola, ¿qué tal?")

    init {
        message(luz, meId, "Muy bien")
        message(luz, luzId, "¿Salimos el sábado?")
        val solId = person("Sol")
        // Sol's message is an image whose body is a storage path under her id, and it is already
        // read when inserted, so it adds no unread count.
        message(conversationWith(solId), solId, "$solId/foto.jpg", "image", Instant.now().toString())
        val marId = person("Mar")
        message(conversationWith(marId), meId, "Nos vemos")
        // Stored last, after every row exists, so the app's first load sees the finished seed.
        Fixtures.store(me)
    }

    /**
     * Takes the last conversation row as this pair's, so it relies on the two likes having
     * appended exactly one.
     */
    private fun conversationWith(other: String): String {
        SupabaseStandIn.insertRow("likes", mapOf("from_profile_id" to meId, "to_profile_id" to other))
        SupabaseStandIn.insertRow("likes", mapOf("from_profile_id" to other, "to_profile_id" to meId))
        return SupabaseStandIn.rows("conversations").last()["id"] as String
    }

    /**
     * Inserts a message row and returns its generated id; a null readAt means unread.
     */
    fun message(conversation: String, sender: String, body: String, type: String = "text", readAt: String? = null): String =
        SupabaseStandIn.insertRow(
            "messages",
            mapOf("conversation_id" to conversation, "sender_profile_id" to sender, "body" to body, "message_type" to type, "read_at" to readAt),
        )["id"] as String

    /**
     * Only Luz's conversation, the one the tests open.
     */
    fun messages() = SupabaseStandIn.rows("messages").filter { it["conversation_id"] == luz }
}

/** A screen tall enough for the whole chat without scrolling. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class ChatsTest {
    private lateinit var seed: ChatSeed

    @get:Rule(order = 0)
    val standIn = StandInRule()

    @get:Rule(order = 1)
    val seeded = object : ExternalResource() {
        override fun before() { seed = ChatSeed() }
    }

    @get:Rule(order = 2)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Matches the reaction buttons themselves, so their labels can be told apart from the
     * reactions shown on messages.
     */
    private val heart = hasText("❤") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)

    /**
     * Waits for the shell, switches to Chats, and takes Luz's last message as the sign that the
     * list has loaded.
     */
    private fun openChats() {
        compose.waitForText("Descubrir")
        compose.onNodeWithText("Chats").performClick()
        compose.waitForText("¿Salimos el sábado?")
    }

    private fun openLuz() {
        compose.onNodeWithText("Luz").performClick()
        compose.waitForText("Hola, ¿qué tal?")
    }

    /**
     * Targets the only editable node, the composer, then taps send.
     */
    private fun send(text: String) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithContentDescription("Enviar").performClick()
    }

    @Test
    fun listShowsLastMessagesAndUnreadThenChatShowsMessagesAndMarksTheirsRead() {
        openChats()
        assertEquals(1, compose.countText("📷 Imagen"))
        assertEquals(1, compose.countText("Nos vemos"))
        // Only Luz's unread message counts: not Sol's read one, not my own.
        assertEquals(1, compose.countText("1"))
        // Both texts are in one node, so the badge sits in Luz's row.
        compose.onNode(hasText("Luz") and hasText("1")).assertExists()

        openLuz()
        val tops = listOf("Hola, ¿qué tal?", "Muy bien", "¿Salimos el sábado?").map { compose.onNodeWithText(it).getBoundsInRoot() }
        // A smaller top is higher on screen, so the messages appear in the order they were sent.
        assertTrue(tops[0].top < tops[1].top && tops[1].top < tops[2].top)
        assertTrue("mine on the right", tops[1].left > tops[0].left && tops[1].left > tops[2].left)
        compose.waitUntil(10_000) { seed.messages().filter { it["sender_profile_id"] == seed.luzId }.all { it["read_at"] != null } }
        // Opening the chat marks only the other person's messages, so mine keeps read_at null.
        assertNull(seed.messages().single { it["sender_profile_id"] == seed.meId }["read_at"])
    }

    @Test
    fun sendReplyReactAndSendImage() {
        openChats()
        openLuz()
        send("Te escribo yo")
        // The draft clears once the message is stored and the list reloaded.
        compose.waitForText("Escribe un mensaje")
        assertEquals(1, compose.countText("Te escribo yo"))
        assertNull(seed.messages().single { it["body"] == "Te escribo yo" }["reply_to_message_id"])

        // The first "Responder" belongs to the earliest message, "Hola, ¿qué tal?", as the next
        // wait confirms.
        compose.onAllNodesWithText("Responder")[0].performClick()
        compose.waitForText("Respondiendo: Hola, ¿qué tal?")
        send("¡Claro que sí!")
        compose.waitForText("Escribe un mensaje")
        assertEquals(1, compose.countText("¡Claro que sí!"))
        assertEquals(seed.hola, seed.messages().single { it["body"] == "¡Claro que sí!" }["reply_to_message_id"])
        assertEquals(0, compose.countText("Respondiendo", substring = true))

        val myReaction = { SupabaseStandIn.rows("message_reactions").filter { it["message_id"] == seed.hola && it["profile_id"] == seed.meId } }
        // Shown reactions: every "❤" but the buttons' own labels.
        val shown = { compose.countText("❤") - compose.onAllNodes(heart).fetchSemanticsNodes().size }
        // The first heart button is Hola's. A second tap on it removes the reaction, both in the
        // rows and on screen.
        compose.onAllNodes(heart)[0].performClick()
        compose.waitUntil(10_000) { myReaction().singleOrNull()?.get("emoji") == "❤" && shown() == 1 }
        compose.onAllNodes(heart)[0].performClick()
        compose.waitUntil(10_000) { myReaction().isEmpty() && shown() == 0 }

        // An 8 by 8 JPEG made here, so the stored object can be compared byte for byte.
        val image = ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFFE91E63.toInt()) }
                .compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        val uri = Uri.parse("content://com.ixvabex.test/foto.jpg")
        // Serves those bytes for the content URI that the picker result below returns.
        shadowOf(Fixtures.context.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(image) }
        compose.onNodeWithContentDescription("Enviar imagen").performClick()
        val activity = shadowOf(compose.activity)
        // Answers the activity started by the button with RESULT_OK and the URI, as the system
        // picker would.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Imagen del mensaje").fetchSemanticsNodes().isNotEmpty() }
        val stored = seed.messages().single { it["message_type"] == "image" }
        assertEquals(seed.meId, stored["sender_profile_id"])
        // The message body holds the object's path in the chat-images bucket.
        assertArrayEquals(image, SupabaseStandIn.storedObject("chat-images", stored["body"] as String))
    }

    /** Steps the stopped clock a frame at a time until [done]. */
    private fun step(done: () -> Boolean) = compose.waitUntil(15_000) { done() || run { compose.mainClock.advanceTimeByFrame(); false } }

    /**
     * Opens Luz's chat with the clock stopped (the chat's 5 s poll can't run before 5 s of it have passed) and joins its
     * topic as Luz; returns once her typing shows, so the app's own join has come through.
     */
    private fun openLuzAndJoinAsHer(): WebSocket {
        // With autoAdvance off, time moves only when step advances a frame, so the clock counts
        // only the frames stepped.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("Luz").performClick()
        step { compose.countText("Hola, ¿qué tal?") > 0 }
        // Same host as the REST API, switched to the secure WebSocket scheme, with the anon key as
        // apikey.
        val url = SupabaseApiFactory.baseUrl.replaceFirst("https://", "wss://") +
            "/realtime/v1/websocket?apikey=${SupabaseApiFactory.anonKey}&vsn=1.0.0"
        val socket = OkHttpClient().newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {})
        // With self false, this socket does not receive its own broadcasts.
        frame(socket, "phx_join", JSONObject().put("config", JSONObject().put("broadcast", JSONObject().put("self", false))))
        // Sent until the app's own join has come through.
        step { typing(socket, true); compose.countText("Escribiendo…") > 0 }
        return socket
    }

    /**
     * Every frame goes to the topic of Luz's conversation, in the topic, event, payload and ref
     * shape.
     */
    private fun frame(socket: WebSocket, event: String, payload: JSONObject) = socket.send(
        JSONObject().put("topic", "realtime:messages:${seed.luz}").put("event", event).put("payload", payload).put("ref", "1").toString(),
    )

    private fun typing(socket: WebSocket, on: Boolean) =
        frame(socket, "broadcast", JSONObject().put("type", "broadcast").put("event", "typing").put("payload", JSONObject().put("typing", on)))

    @Test
    fun realtimeBringsTypingAndNewMessagesBeforeThePoll() {
        openChats()
        // Clock time before opening, to measure how long the new message takes.
        val opened = compose.mainClock.currentTime
        val socket = openLuzAndJoinAsHer()
        typing(socket, false)
        step { compose.countText("Escribiendo…") == 0 }
        // Only the test's socket closes, so the message below must reach the app over its own
        // channel.
        socket.close(1000, null)

        seed.message(seed.luz, seed.luzId, "¿Sigues ahí?")
        step { compose.countText("¿Sigues ahí?") > 0 }
        val elapsed = compose.mainClock.currentTime - opened
        // Under 5000 ms of clock the poll cannot have run, so the message came through realtime.
        assertTrue("realtime took $elapsed ms of clock", elapsed < 5_000)
    }

    @Test
    fun realtimeMessageWhoseReloadFailsKeepsTheChatAndThePollBringsIt() {
        openChats()
        openLuzAndJoinAsHer().close(1000, null)
        SupabaseStandIn.restRefusals = 1
        seed.message(seed.luz, seed.luzId, "¿Sigues ahí?")
        // The realtime reload asked and was refused; a failure it let escape would surface at the next idle.
        step { SupabaseStandIn.restRefusals == 0 }
        compose.waitForIdle()
        // After idle the chat is still open, but the refused reload has not shown the message.
        assertEquals(0, compose.countText("¿Sigues ahí?"))
        compose.onNodeWithText("Hola, ¿qué tal?").assertExists()
        // Stepping the clock past the poll interval lets the regular poll load it.
        step { compose.countText("¿Sigues ahí?") > 0 }
    }

    @Test
    fun failedSendKeepsDraftAndUnloadableChatShowsError() {
        openChats()
        SupabaseStandIn.shutdown()
        compose.onNodeWithText("Luz").performClick()
        compose.waitForText("No se pudieron cargar los mensajes todavía.")
        send("Sin conexión")
        compose.waitUntil(10_000) { compose.countText("Failed to connect", substring = true) > 0 }
        // After the failed send the draft stays in the composer, and no row was stored.
        compose.onNodeWithText("Sin conexión").assertExists()
        assertTrue(seed.messages().none { it["body"] == "Sin conexión" })
    }
}
