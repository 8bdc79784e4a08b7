/*
 * Shows the chat tab: a list of conversations from the shared app state or, once one is chosen,
 * that conversation's message thread with text, image, reply and heart-reaction actions.
 * ChatsScreen only decides which of the two to draw, based on a saved conversation id, while
 * ChatDetailScreen owns the thread's state and talks to the remote chat repository. Two sources
 * keep the thread current at the same time: a five-second polling loop, and, when a session
 * exists, a realtime client whose message events trigger a full reload and whose typing events
 * drive the "Escribiendo…" label. Sends, image uploads and reactions run in the screen's coroutine
 * scope, and each one replaces the message list with a fresh load or a local edit.
 */
package com.ixvabex.app.feature.chat

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.ixvabex.app.AppViewModel
import com.ixvabex.app.core.model.ChatMessage
import com.ixvabex.app.core.model.Conversation
import com.ixvabex.app.data.realtime.SupabaseRealtimeClient
import com.ixvabex.app.data.remote.SupabaseApi
import com.ixvabex.app.data.remote.SupabaseApiFactory
import com.ixvabex.app.data.repository.RemoteChatRepository
import com.ixvabex.app.data.session.SessionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The cap is applied as the user types, not at send time, so pasting 4,500 characters keeps only
 * the first 4,000.
 */
private const val MAX_MESSAGE_LENGTH = 4000

@Composable
fun ChatsScreen(
    appViewModel: AppViewModel,
    paddingValues: PaddingValues,
    initialConversationId: String? = null,
) {
    // collectAsState recomposes this screen on every new uiState, so the conversation list and the
    // lookup below follow the view model.
    val state by appViewModel.uiState.collectAsState()
    // The id is saved across configuration changes, so an open thread reopens; null means the list
    // is shown.
    var selectedConversationId by rememberSaveable { mutableStateOf<String?>(null) }
    val conversations = state.conversations

    LaunchedEffect(initialConversationId, conversations.any { it.id == initialConversationId }) {
        // Runs again once that conversation is present, so a deep link can arrive before the
        // conversations load; a later change of the list does not select it again after back.
        if (initialConversationId != null && state.conversations.any { it.id == initialConversationId }) {
            selectedConversationId = initialConversationId
        }
    }

    // The open thread is looked up in the current list on each composition. If that conversation
    // drops out of state.conversations, the list is shown while the saved id stays set, and the
    // thread reappears if the conversation returns.
    val selected = conversations.firstOrNull { it.id == selectedConversationId }
    if (selected != null) {
        ChatDetailScreen(
            conversation = selected,
            onBack = { selectedConversationId = null },
            paddingValues = paddingValues,
        )
    } else {
        ConversationList(
            conversations = conversations,
            paddingValues = paddingValues,
            onConversationSelected = { conversation -> selectedConversationId = conversation.id },
        )
    }
}

/**
 * Stateless list view that reports taps through onConversationSelected.
 */
@Composable
private fun ConversationList(
    conversations: List<Conversation>,
    paddingValues: PaddingValues,
    onConversationSelected: (Conversation) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(paddingValues)
            .padding(horizontal = 20.dp, vertical = 18.dp),
    ) {
        Text("Chats", style = MaterialTheme.typography.headlineSmall)
        Text(
            "Conversaciones que pueden convertirse en algo bonito.",
            modifier = Modifier.padding(top = 4.dp, bottom = 18.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        // An empty list shows a hint instead of an empty LazyColumn.
        if (conversations.isEmpty()) {
            Text(
                "Cuando hagas Match, tus conversaciones aparecerán aquí.",
                modifier = Modifier.fillMaxWidth().padding(top = 32.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Rows are keyed by conversation id so each row's state follows its conversation
                // when the list reorders; Compose requires these keys to be unique within the
                // list.
                items(conversations, key = { it.id }) { conversation ->
                    ConversationItem(conversation, onConversationSelected)
                }
            }
        }
    }
}

/**
 * Every piece of state below is remembered with conversation.id as its key, so opening another
 * conversation starts with an empty list, no error, no reply target and no realtime client, rather
 * than showing the previous thread's data.
 */
@Composable
private fun ChatDetailScreen(
    conversation: Conversation,
    onBack: () -> Unit,
    paddingValues: PaddingValues,
) {
    // The api is created once for this screen and may be null; each network path checks it, and
    // the send and image buttons stay disabled while it is null.
    val api = remember { SupabaseApiFactory.create() }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The list and error are held as MutableState objects, not only through delegates, so
    // toggleReaction, which lives outside this composable, can read and write the same values.
    val messagesState = remember(conversation.id) { mutableStateOf<List<ChatMessage>>(emptyList()) }
    var messages by messagesState
    var draft by rememberSaveable(conversation.id) { mutableStateOf("") }
    val errorState = remember(conversation.id) { mutableStateOf<String?>(null) }
    var error by errorState
    // One busy flag covers both text and image sends: it disables the text field and both buttons,
    // and the checks below refuse a second send until the running coroutine clears it.
    var sending by remember(conversation.id) { mutableStateOf(false) }
    var partnerTyping by remember(conversation.id) { mutableStateOf(false) }
    var replyingTo by remember(conversation.id) { mutableStateOf<ChatMessage?>(null) }
    // Set by the DisposableEffect below and read by the text field to send typing signals; it is
    // null when there is no session or no api, and typing updates are then skipped.
    var realtimeClient by remember(conversation.id) { mutableStateOf<SupabaseRealtimeClient?>(null) }
    // Runs when the system photo picker returns; a null uri means the user cancelled.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null && api != null && !sending) {
            // The flag is set before launching so that a quick second pick is ignored while this
            // upload runs.
            sending = true
            scope.launch {
                runCatching {
                    // The whole image is read into memory; if the stream cannot be opened, error()
                    // throws an IllegalStateException whose message is shown through onFailure.
                    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                        ?: error("No se pudo leer la imagen")
                    // The content resolver may report no type, in which case the upload is
                    // labelled image/jpeg.
                    RemoteChatRepository(api, context).sendImageMessage(
                        conversationId = conversation.id,
                        originReceivableLikeId = conversation.id,
                        imageBytes = bytes,
                        mimeType = context.contentResolver.getType(uri) ?: "image/jpeg",
                    )
                    // The full list is reloaded after the upload so the new image message appears
                    // without waiting for the next poll.
                    messages = RemoteChatRepository(api, context).loadMessages(conversation.id)
                }.onFailure { failure ->
                    error = failure.message ?: "No se pudo enviar la imagen"
                }
                // The flag is cleared after success and failure alike, because runCatching keeps
                // any exception from skipping this line.
                sending = false
            }
        }
    }

    // Reloads the messages and marks them read every five seconds. The api is keyed by its presence:
    // a Retrofit proxy never equals itself, so as a key it would restart both effects on each recomposition.
    LaunchedEffect(conversation.id, api != null) {
        // Without an api there is nothing to poll, and the thread stays empty.
        if (api == null) return@LaunchedEffect
        val repository = RemoteChatRepository(api, context)
        while (true) {
            runCatching { repository.loadMessages(conversation.id) }
                .onSuccess { messages = it }
                .onFailure {
                    // A failed poll keeps what is already shown and reports an error only while
                    // nothing has loaded yet; a network drop after ten messages have loaded stays
                    // silent.
                    if (messages.isEmpty()) {
                        error = "No se pudieron cargar los mensajes todavía."
                    }
                }
            // Marking as read is best effort: a failure is ignored, and the call repeats on the
            // next round.
            runCatching { repository.markRead(conversation.id) }
            // The delay is also where cancellation lands when the conversation changes or the
            // screen leaves composition, which ends the otherwise endless loop.
            delay(5_000)
        }
    }

    DisposableEffect(conversation.id, api != null) {
        // Realtime needs the current session's access token; with no session, only the polling
        // loop keeps the thread fresh.
        val currentSession = SessionManager.current
        val selectedClient = if (api != null && currentSession != null) {
            SupabaseRealtimeClient(
                accessToken = currentSession.accessToken,
                conversationId = conversation.id,
                onMessage = {
                    scope.launch {
                        // Each realtime event reloads the whole list rather than appending, so it
                        // matches what polling returns. A failed reload keeps the list, as a failed poll does.
                        runCatching { RemoteChatRepository(api, context).loadMessages(conversation.id) }
                            .onSuccess { messages = it }
                    }
                },
                onTyping = { typing ->
                    scope.launch { partnerTyping = typing }
                },
            ).also { it.connect() }
        } else {
            null
        }
        // The client is published so the text field can send typing signals through the one this
        // effect owns.
        realtimeClient = selectedClient
        // Runs when the conversation changes or the screen leaves composition. It closes this
        // client before one for the next conversation is made, and clears the reference so no
        // typing signal goes to a closed client.
        onDispose {
            selectedClient?.disconnect()
            realtimeClient = null
        }
    }

    Column(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) { BackIcon() }
            AsyncImage(
                model = conversation.profile.imageUrl,
                contentDescription = null,
                modifier = Modifier.size(42.dp).clip(MaterialTheme.shapes.medium),
                contentScale = ContentScale.Crop,
            )
            Column(modifier = Modifier.padding(start = 10.dp)) {
                Text(conversation.profile.name, style = MaterialTheme.typography.titleMedium)
                Text("Conversación privada", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                // partnerTyping is written only by realtime typing events, so it stays false when
                // there is no realtime connection.
                if (partnerTyping) {
                    Text("Escribiendo…", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
        // Errors from loading, sending, uploading and reacting all share this one line, and each
        // new error replaces the last.
        error?.let { message ->
            Text(
                message,
                modifier = Modifier.padding(horizontal = 20.dp),
                color = MaterialTheme.colorScheme.error,
            )
        }
        // weight(1f) gives the message list all the height left after the header and input rows,
        // which keeps the input at the bottom.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            contentPadding = PaddingValues(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Rows are keyed by message id so that reloads replacing the whole list keep each row
            // in place; ids must be unique within the list.
            items(messages, key = { it.id }) { message ->
                MessageItem(
                    message = message,
                    onToggleReaction = { emoji ->
                        toggleReaction(scope, api, messagesState, errorState, context, message.id, emoji)
                    },
                    onReply = { replyingTo = message },
                )
            }
        }
        // The reply banner shows while a target is set, and the target is cleared by Cancelar or
        // by a successful send.
        replyingTo?.let { target ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only the first 70 characters are shown, so a 200-character message is cut after
                // its 70th.
                Text(
                    "Respondiendo: ${target.body.take(70)}",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodySmall,
                )
                TextButton(onClick = { replyingTo = null }) { ReplyCancelLabel() }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(
                onClick = {
                    imagePicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                },
                enabled = !sending && api != null,
            ) { ImageIcon() }
            // Each keystroke sends a typing signal: true while the draft holds non-blank text,
            // false once it is emptied or holds only spaces.
            OutlinedTextField(
                value = draft,
                onValueChange = {
                    draft = it.take(MAX_MESSAGE_LENGTH)
                    realtimeClient?.sendTyping(draft.isNotBlank())
                },
                modifier = Modifier.weight(1f),
                enabled = !sending,
                placeholder = { MessagePlaceholder() },
                maxLines = 4,
            )
            // The draft is trimmed before sending, so "  hi  " goes out as "hi", and a draft of
            // only spaces is never sent.
            IconButton(
                onClick = {
                    val body = draft.trim()
                    if (body.isNotBlank() && !sending) {
                        sending = true
                        // Clearing the old error first means any error shown afterwards comes from
                        // this send.
                        error = null
                        scope.launch {
                            val chatRepository = api?.let { RemoteChatRepository(it, context) }
                            val sent = runCatching {
                                chatRepository?.sendMessage(
                                    conversationId = conversation.id,
                                    originReceivableLikeId = conversation.id,
                                    body = body,
                                    replyToMessageId = replyingTo?.id,
                                )
                                // The list is reloaded after the send so the new message appears
                                // at once.
                                chatRepository?.loadMessages(conversation.id).orEmpty()
                            }
                            sent.onSuccess {
                                // An empty reload result keeps the shown list rather than blanking
                                // the thread.
                                messages = if (it.isNotEmpty()) it else messages
                                // The draft and reply target are cleared only on success, so a
                                // failed send leaves the text in place for another try.
                                draft = ""
                                replyingTo = null
                            }.onFailure { failure ->
                                error = failure.message ?: "No se pudo enviar el mensaje."
                            }
                            sending = false
                        }
                    }
                },
                enabled = draft.isNotBlank() && !sending && api != null,
            ) { SendIcon() }
        }
    }
}

/**
 * Adds or removes one emoji on one message. It chooses which by checking whether the emoji is in
 * that message's reactions when the coroutine starts, and writes through the screen's state
 * holders because it is a plain function outside the composable.
 */
private fun toggleReaction(
    scope: CoroutineScope,
    api: SupabaseApi?,
    messages: MutableState<List<ChatMessage>>,
    error: MutableState<String?>,
    context: Context,
    messageId: String,
    emoji: String,
) {
    scope.launch {
        // A message that has left the list since the tap is ignored without any error.
        val targetMessage = messages.value.firstOrNull { it.id == messageId } ?: return@launch
        // Without an api, the user is told to configure Supabase instead of a call being
        // attempted.
        val reactionApi = api ?: run {
            error.value = "Configura Supabase para reaccionar a los mensajes."
            return@launch
        }
        runCatching {
            val repository = RemoteChatRepository(reactionApi, context)
            // With reactions ["❤"] and emoji "❤", a removal is sent; with empty reactions, an
            // addition is sent.
            if (emoji in targetMessage.reactions) {
                repository.removeReaction(messageId, emoji)
            } else {
                repository.addReaction(messageId, emoji)
            }
        }.onSuccess {
            // The local copy applies the removal or addition that was sent, only after the server
            // call succeeds, so a reload that already shows it is not undone. The server is not
            // re-read here.
            messages.value = messages.value.map { message ->
                if (message.id == messageId) {
                    message.copy(
                        reactions = if (emoji in targetMessage.reactions) {
                            message.reactions - emoji
                        } else {
                            // Removing the emoji before adding it avoids a second copy when a
                            // reload has already brought it in.
                            message.reactions - emoji + emoji
                        },
                    )
                } else {
                    message
                }
            }
        }.onFailure { failure ->
            error.value = failure.message ?: "No se pudo actualizar la reacción."
        }
    }
}

// One row of the list: photo, name, last message, its time and the unread mark.
@Composable
private fun ConversationItem(
    conversation: Conversation,
    onConversationSelected: (Conversation) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.medium)
            .clickable { onConversationSelected(conversation) }
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AsyncImage(
            model = conversation.profile.imageUrl,
            contentDescription = null,
            modifier = Modifier.size(52.dp).clip(CircleShape),
            contentScale = ContentScale.Crop,
        )
        Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(conversation.profile.name, style = MaterialTheme.typography.titleMedium)
            Text(
                conversation.lastMessage,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(conversation.timeLabel, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            // The badge appears only for a positive count; zero shows nothing.
            if (conversation.unreadCount > 0) {
                Text(
                    conversation.unreadCount.toString(),
                    modifier = Modifier
                        .padding(top = 4.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.primary)
                        .padding(horizontal = 7.dp, vertical = 2.dp),
                    color = MaterialTheme.colorScheme.onPrimary,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

// Own messages sit on the right in the primary colour, the partner's on the left.
@Composable
private fun MessageItem(
    message: ChatMessage,
    onToggleReaction: (String) -> Unit,
    onReply: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = if (message.isMine) Alignment.End else Alignment.Start,
    ) {
        // Bubble width is capped at 280dp, so long messages wrap instead of spanning the screen.
        Column(
            modifier = Modifier
                .widthIn(max = 280.dp)
                .clip(MaterialTheme.shapes.medium)
                .background(if (message.isMine) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant)
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            // An image message's body is its storage path, so the picture stands in for the text.
            val mediaUrl = message.mediaUrl
            if (mediaUrl != null) {
                AsyncImage(
                    model = mediaUrl,
                    contentDescription = "Imagen del mensaje",
                    modifier = Modifier.size(200.dp).clip(MaterialTheme.shapes.small),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Text(
                    message.body,
                    color = if (message.isMine) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Reactions are listed under the content, separated by spaces.
            if (message.reactions.isNotEmpty()) {
                Text(message.reactions.joinToString(" "), style = MaterialTheme.typography.labelSmall)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onReply) { Text("Responder") }
            // The only reaction offered is a heart, and tapping it again removes it through
            // toggleReaction.
            TextButton(onClick = { onToggleReaction("❤") }) { Text("❤") }
        }
    }
}

/**
 * Each of the small composables below wraps one icon or label string used above.
 */
@Composable
private fun BackIcon() {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver")
}

@Composable
private fun ImageIcon() {
    Icon(Icons.Filled.Image, contentDescription = "Enviar imagen")
}

@Composable
private fun SendIcon() {
    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Enviar")
}

@Composable
private fun MessagePlaceholder() {
    Text("Escribe un mensaje")
}

@Composable
private fun ReplyCancelLabel() {
    Text("Cancelar")
}
