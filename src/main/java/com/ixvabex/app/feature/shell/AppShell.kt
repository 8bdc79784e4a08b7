/*
 * Hosts the signed-in app in a Scaffold: a sign-out button on top, a four-tab bottom bar, and the
 * selected tab's screen, all sharing one AppViewModel. The selected tab and a pending chat id are
 * kept with rememberSaveable, so they survive configuration changes. A destination from a tapped
 * notification is read once: a message selects Chats and hands its conversation id to ChatsScreen,
 * and a match selects Matches. The id is cleared once that conversation appears in the list.
 */
package com.ixvabex.app.feature.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Style
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixvabex.app.AppViewModel
import com.ixvabex.app.NotificationDestination
import com.ixvabex.app.NotificationOpenStore
import com.ixvabex.app.feature.chat.ChatsScreen
import com.ixvabex.app.feature.discovery.DiscoveryScreen
import com.ixvabex.app.feature.explore.ExploreScreen
import com.ixvabex.app.feature.matches.MatchesScreen

/**
 * List position is the tab index: 0 Discover, 1 Explore, 2 Matches, 3 Chats. MATCHES_TAB and
 * CHATS_TAB must match these positions.
 */
private val navItems = listOf(
    NavItem("Descubrir", Icons.Filled.Style),
    NavItem("Explorar", Icons.Filled.Explore),
    NavItem("Matches", Icons.Filled.Favorite),
    NavItem("Chats", Icons.AutoMirrored.Filled.Chat),
)
private const val MATCHES_TAB = 2
private const val CHATS_TAB = 3

/**
 * The signed-in app: the four tabs, sign-out, and the screen a tapped notification asks for.
 */
@Composable
fun AppShell(
    appViewModel: AppViewModel,
    onSignOut: () -> Unit,
    initialNotificationDestination: NotificationDestination?,
) {
    val uiState by appViewModel.uiState.collectAsState()
    var selectedTab by rememberSaveable { mutableIntStateOf(0) }
    // The chat a notification asked for, handed to ChatsScreen until it is open.
    var notificationConversationId by rememberSaveable { mutableStateOf<String?>(null) }

    // Keyed on the destination, so it runs again only if the caller passes a different one. A type
    // other than message or match changes no tab but is still consumed.
    LaunchedEffect(initialNotificationDestination) {
        val destination = initialNotificationDestination ?: return@LaunchedEffect
        when (destination.type) {
            "message" -> {
                notificationConversationId = destination.conversationId
                selectedTab = CHATS_TAB
            }
            "match" -> selectedTab = MATCHES_TAB
        }
        // Handled once: the store forgets it, so it does not reopen on the next visit to App.
        NotificationOpenStore.consume(destination)
    }
    // ChatsScreen opens the conversation as soon as it is listed; the id is dropped a frame later,
    // so a later change of the list does not open the chat again after the user left it.
    LaunchedEffect(selectedTab, notificationConversationId, uiState.conversations) {
        val id = notificationConversationId ?: return@LaunchedEffect
        if (selectedTab == CHATS_TAB && uiState.conversations.any { it.id == id }) {
            // Suspends until the next frame. If a key changes first, this run is cancelled and the
            // restarted effect checks again.
            withFrameNanos { }
            notificationConversationId = null
        }
    }

    Scaffold(
        topBar = {
            Row(
                modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.End,
            ) {
                TextButton(onClick = onSignOut) { Text("Cerrar sesión") }
            }
        },
        bottomBar = {
            NavigationBar {
                // Selection works by list index, not by label.
                navItems.forEachIndexed { index, item ->
                    NavigationBarItem(
                        selected = selectedTab == index,
                        onClick = { selectedTab = index },
                        icon = { Icon(item.icon, contentDescription = null) },
                        label = { Text(item.label) },
                    )
                }
            }
        },
    ) { paddingValues ->
        when (selectedTab) {
            0 -> DiscoveryScreen(appViewModel, paddingValues)
            1 -> ExploreScreen(appViewModel, paddingValues)
            // Matches can switch the shell to Chats through onOpenChats, because the tab state
            // lives here. Any index above 2 falls to the else branch, which is Chats.
            MATCHES_TAB -> MatchesScreen(appViewModel, paddingValues, onOpenChats = { selectedTab = CHATS_TAB })
            else -> ChatsScreen(appViewModel, paddingValues, initialConversationId = notificationConversationId)
        }
    }
}
