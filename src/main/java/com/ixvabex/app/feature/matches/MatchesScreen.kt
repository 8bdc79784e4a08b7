/*
 * Renders the matches screen from the shared view model's UI state: a heading, then either an
 * empty state or a horizontally scrolling row of match cards followed by a static "recent
 * connections" section. MatchesScreen reads uiState through a delegated state, so each new
 * emission recomposes the screen with the current match list. Each card shows the match's profile
 * name, first photo, topic, optional teaser and super-like flag. Every card's button hands control
 * back to the caller through the single onOpenChats callback.
 */
package com.ixvabex.app.feature.matches

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixvabex.app.AppViewModel
import com.ixvabex.app.core.designsystem.EmptyState
import com.ixvabex.app.core.designsystem.IxvabexDimensions
import com.ixvabex.app.core.designsystem.IxvabexShapes
import com.ixvabex.app.core.designsystem.MatchAvatar
import com.ixvabex.app.core.designsystem.StatusChip
import com.ixvabex.app.core.designsystem.button
import com.ixvabex.app.core.designsystem.card
import com.ixvabex.app.core.designsystem.media

/**
 * paddingValues is applied before the page margins, so content clears the outer insets and then
 * gets its own spacing. onOpenChats defaults to a no-op, so the chat buttons do nothing unless a
 * caller supplies it, and no match id is passed to it.
 */
@Composable
fun MatchesScreen(appViewModel: AppViewModel, paddingValues: PaddingValues, onOpenChats: () -> Unit = {}) {
    // The no-argument collectAsState works only on a StateFlow, so the screen starts from the
    // flow's current value and recomposes on every change.
    val uiState by appViewModel.uiState.collectAsState()

    // The two padding calls add up: for example, a 16dp scaffold top inset plus the 18dp vertical
    // margin puts the heading 34dp from the top.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(paddingValues)
            .padding(horizontal = IxvabexDimensions.pageHorizontal, vertical = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Matches", style = MaterialTheme.typography.headlineSmall)
        Text(
            "La química empieza con un hola.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(top = 4.dp),
        )

        // With an empty list, EmptyState takes the remaining space, and the "recent connections"
        // section below is not shown at all.
        if (uiState.matches.isEmpty()) {
            EmptyState(
                title = "Aún no hay matches",
                body = "Da like a alguien que también esté buscando conectar contigo.",
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            Spacer(Modifier.height(22.dp))
            LazyRow(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // Keying by id keeps each card's identity tied to its match when the list changes.
                // Ids must be unique within the list, because LazyRow rejects duplicate keys.
                items(uiState.matches, key = { it.id }) { match ->
                    Card(
                        modifier = Modifier.width(330.dp).height(242.dp),
                        shape = IxvabexShapes.card,
                        colors = CardDefaults.cardColors(MaterialTheme.colorScheme.surface),
                        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
                        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
                    ) {
                        Column(Modifier.fillMaxSize().padding(18.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // photoUrl is null when the profile has no images.
                                MatchAvatar(
                                    displayName = match.profile.name,
                                    photoUrl = match.profile.imageUrls.firstOrNull(),
                                    modifier = Modifier.size(54.dp).clip(IxvabexShapes.media),
                                )
                                Spacer(Modifier.width(12.dp))
                                // The weighted column takes whatever width is left after the
                                // avatar and the chip. A long name is then cut with an ellipsis
                                // instead of pushing the chip out of the row.
                                Column(Modifier.weight(1f)) {
                                    Text(
                                        "Nuevo match",
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.labelSmall,
                                    )
                                    Text(
                                        match.profile.name,
                                        style = MaterialTheme.typography.titleMedium,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                }
                                // A true isSuperLike gives "Super Like"; false gives "Mutuo".
                                StatusChip(if (match.isSuperLike) "Super Like" else "Mutuo")
                            }
                            Spacer(Modifier.height(12.dp))
                            // A null topic shows the fixed placeholder text instead.
                            Text(
                                match.topic ?: "Proyecto por definir",
                                style = MaterialTheme.typography.bodyMedium,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // This spacer is always added, even when the teaser below is null and
                            // nothing follows it.
                            Spacer(Modifier.height(12.dp))
                            match.ownerNoteSafeTeaser?.let {
                                Text(
                                    it,
                                    style = MaterialTheme.typography.bodySmall,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                            // This spacer absorbs the card's leftover height, which pins the
                            // button to the bottom edge. When the text fills the card, the spacer
                            // shrinks toward zero.
                            Spacer(Modifier.weight(1f))
                            Button(
                                onClick = onOpenChats,
                                modifier = Modifier.fillMaxWidth().height(44.dp),
                                shape = IxvabexShapes.button,
                            ) {
                                Text("Abrir chat")
                            }
                        }
                    }
                }
            }
            // This section is fixed text and reads nothing from uiState.
            Spacer(Modifier.height(28.dp))
            Text("Conexiones recientes", style = MaterialTheme.typography.titleLarge)
            Text(
                "Tus nuevos matches aparecerán aquí.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
    }
}
