package com.ixvabex.app.feature.discovery

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.ixvabex.app.core.designsystem.VerifiedBadge
import com.ixvabex.app.core.designsystem.InterestPill
import com.ixvabex.app.core.model.Profile

@Composable
fun ProfileDetailDialog(
    profile: Profile,
    onDismiss: () -> Unit,
    onLike: () -> Unit,
    onPass: () -> Unit,
    onReport: (reason: String, evidencePath: String?) -> Unit,
    onBlock: () -> Unit
) {
    // Keyed on profile.id so opening a different profile resets the safety flag instead of reusing
    // the previous one's state.
    var showSafety by remember(profile.id) { mutableStateOf(false) }
    // Also keyed on profile.id, so a half-finished report never carries over to the next profile
    // shown.
    var showReportReasons by remember(profile.id) { mutableStateOf(false) }
    if (showSafety) {
        AlertDialog(
            onDismissRequest = { showSafety = false },
            confirmButton = {
                TextButton(onClick = {
                    showSafety = false
                    showReportReasons = true
                }) { Text("Reportar") }
            },
            dismissButton = {
                TextButton(onClick = {
                    showSafety = false
                    onBlock()
                }) { Text("Bloquear") }
            },
            title = { Text("Seguridad y privacidad") },
            text = { Text("Usa reportes solo para conductas verificables. Los datos del reporte solo son accesibles para el equipo de moderación. El bloqueo se confirma desde tu pestaña Matches.") }
        )
        // Returning here replaces the detail dialog with the safety dialog rather than stacking
        // both. It also skips the report block at the end, so the reasons dialog only appears once
        // showSafety is false again.
        return
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onLike) { Text("Me gusta") } },
        dismissButton = { TextButton(onPass) { Text("Pasar") } },
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${profile.name}, ${profile.age}")
                if (profile.isVerified) {
                    Spacer(Modifier.size(8.dp))
                    VerifiedBadge()
                }
            }
        },
        text = {
            Column {
                // A profile with no imageUrls falls back to its single imageUrl. Blank entries are
                // dropped after the fallback, so an all-blank result shows the placeholder box
                // below.
                val photoUrls = profile.imageUrls.ifEmpty { listOf(profile.imageUrl) }
                    .filter { it.isNotBlank() }
                if (photoUrls.isEmpty()) {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(260.dp)
                            .clip(MaterialTheme.shapes.large)
                            .background(MaterialTheme.colorScheme.surfaceVariant)
                    )
                } else {
                    LazyRow(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(260.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Items are keyed by URL, so each photo keeps its own item identity when
                        // the list changes.
                        items(photoUrls.size, key = { photoUrls[it] }) { index ->
                            Box(
                                modifier = Modifier
                                    .fillParentMaxWidth()
                                    .height(260.dp)
                                    .clip(MaterialTheme.shapes.large)
                                    .background(MaterialTheme.colorScheme.surfaceVariant)
                            ) {
                                AsyncImage(
                                    model = photoUrls[index],
                                    contentDescription = "Foto ${index + 1} de ${profile.name}",
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Crop
                                )
                                // The counter appears only when there is more than one photo, e.g.
                                // "2/3" on the second of three.
                                if (photoUrls.size > 1) {
                                    Text(
                                        "${index + 1}/${photoUrls.size}",
                                        modifier = Modifier
                                            .align(Alignment.TopEnd)
                                            .padding(12.dp)
                                            .clip(MaterialTheme.shapes.small)
                                            .background(Color.Black.copy(alpha = 0.42f))
                                            .padding(horizontal = 8.dp, vertical = 4.dp),
                                        color = MaterialTheme.colorScheme.onPrimary,
                                        style = MaterialTheme.typography.labelSmall
                                    )
                                }
                            }
                        }
                    }
                }
                Text(
                    "${profile.province} · ${profile.distanceLabel}",
                    modifier = Modifier.padding(top = 12.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                if (profile.isOnline) {
                    Text(
                        "● En línea",
                        modifier = Modifier.padding(top = 4.dp),
                        color = Color(0xFF2E9D62),
                        style = MaterialTheme.typography.labelMedium
                    )
                }
                // The line is omitted when intent is null or blank.
                profile.intent?.takeIf { it.isNotBlank() }?.let { intent ->
                    Text(
                        "Busca: $intent",
                        modifier = Modifier.padding(top = 4.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // The whole identity line is omitted when the list is empty, so no stray separator
                // or padding is shown.
                listOfNotBlank(profile.gender, profile.pronouns, profile.municipality)
                    .takeIf { it.isNotEmpty() }
                    ?.let { identity ->
                        Text(
                            identity.joinToString(" · "),
                            modifier = Modifier.padding(top = 4.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                Text(profile.bio, modifier = Modifier.padding(top = 8.dp))
                // The same rule as the identity line applies here: no career line when the list is
                // empty.
                listOfNotBlank(profile.occupation, profile.university)
                    .takeIf { it.isNotEmpty() }
                    ?.let { career ->
                        Text(
                            career.joinToString(" · "),
                            modifier = Modifier.padding(top = 8.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                // Null or blank usernames produce no line, so "@" never appears alone.
                profile.instagramUsername?.takeIf { it.isNotBlank() }?.let { username ->
                    Text("Instagram: @$username", modifier = Modifier.padding(top = 8.dp))
                }
                profile.spotifyUrl?.takeIf { it.isNotBlank() }?.let { url ->
                    Text("Spotify: $url", modifier = Modifier.padding(top = 4.dp))
                }
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    profile.interests.forEach { InterestPill(it) }
                }
                // Setting showSafety swaps this dialog for the safety dialog on the next
                // recomposition.
                TextButton(
                    onClick = { showSafety = true },
                    modifier = Modifier.align(Alignment.End)
                ) { Text("Seguridad") }
            }
        }
    )
    // This is drawn after the detail dialog, so the reasons dialog opens over it and the profile
    // stays open behind it.
    if (showReportReasons) {
        // Closing here only clears showReportReasons, which returns the user to the profile
        // details rather than dismissing them.
        ReportReasonDialog(
            reportedName = profile.name,
            onDismiss = { showReportReasons = false },
            onSubmit = { reason, evidence ->
                onReport(reason, evidence)
                showReportReasons = false
            }
        )
    }
}
