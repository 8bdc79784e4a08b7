package com.ixvabex.app.feature.discovery

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.RocketLaunch
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.ixvabex.app.core.designsystem.InterestPill
import com.ixvabex.app.core.designsystem.VerifiedBadge
import com.ixvabex.app.core.designsystem.coral
import com.ixvabex.app.core.model.Profile

// Swipeable profile card: dragging past 180dp up, right or left triggers special like, like or pass.
@Composable
private fun ProfileCard(
    profile: Profile,
    onLike: () -> Unit,
    onSpecialLike: () -> Unit,
    onPass: () -> Unit,
    onReport: (String, String) -> Unit,
    onBlock: () -> Unit,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // State is keyed on profile.id so a new profile in the same slot starts centred, with no menu
    // or dialog left open from the previous one.
    var offsetX by remember(profile.id) { mutableFloatStateOf(0f) }
    var offsetY by remember(profile.id) { mutableFloatStateOf(0f) }
    var dragging by remember(profile.id) { mutableStateOf(false) }
    var menuExpanded by remember(profile.id) { mutableStateOf(false) }
    var reportDialog by remember(profile.id) { mutableStateOf(false) }
    // Tilt is offsetX / 28 degrees, capped at ±12. For example, 200px gives about 7.1°, and the
    // cap is reached at 336px. The tilt is animated, so after release it eases back while the
    // translation snaps to zero.
    val rotation by animateFloatAsState((offsetX / 28f).coerceIn(-12f, 12f), label = "card-rotation")
    val density = LocalDensity.current

    Box(
        modifier = modifier
            .padding(bottom = 8.dp)
            .clip(MaterialTheme.shapes.large)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .pointerInput(profile.id) {
                // Keyed on profile.id so the detector restarts for each new profile. Until then it
                // keeps the callbacks it captured when it started.
                detectDragGestures(
                    onDragStart = { dragging = true },
                    onDragEnd = {
                        dragging = false
                        val threshold = with(density) { 180.dp.toPx() }
                        when {
                            // Order matters: an upward drag past the threshold wins even if it
                            // also went far sideways, and right is checked before left. Downward
                            // drags trigger nothing.
                            offsetY < -threshold -> onSpecialLike()
                            offsetX > threshold -> onLike()
                            offsetX < -threshold -> onPass()
                        }
                        offsetX = 0f
                        offsetY = 0f
                    },
                    onDragCancel = {
                        dragging = false
                        offsetX = 0f
                        offsetY = 0f
                    },
                    onDrag = { change, dragAmount ->
                        offsetX += dragAmount.x
                        offsetY += dragAmount.y
                    },
                )
            }
            .pointerInput(profile.id) { detectTapGestures(onTap = { onOpen() }) }
            .graphicsLayer {
                // The offsets are in raw pixels, the same units as dragAmount, so the card tracks
                // the finger one to one.
                translationX = offsetX
                translationY = offsetY
                rotationZ = rotation
            },
    ) {
        AsyncImage(
            model = profile.imageUrl,
            contentDescription = "Foto de ${profile.name}",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // This darkens toward the bottom, from transparent to 82% black, so the white text over
        // the photo stays readable.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.82f))),
                ),
        )
        Box(modifier = Modifier.align(Alignment.TopEnd).padding(12.dp)) {
            IconButton(onClick = { menuExpanded = true }) { Icon(Icons.Filled.MoreVert, "Más opciones", tint = Color.White) }
            DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                // The menu is closed before the dialog opens so the two are never shown at once.
                DropdownMenuItem(text = { Text("Reportar perfil") }, onClick = { menuExpanded = false; reportDialog = true })
                DropdownMenuItem(text = { Text("Bloquear usuario") }, onClick = { menuExpanded = false; onBlock() })
            }
        }
        // These use a raw 35px, not dp, so they appear sooner on dense screens. On a diagonal
        // drag, a horizontal label and the upward label can show together.
        AnimatedVisibility(dragging && offsetX > 35f, modifier = Modifier.align(Alignment.TopStart).padding(22.dp)) { DragLabel("ME GUSTA") }
        AnimatedVisibility(dragging && offsetX < -35f, modifier = Modifier.align(Alignment.TopEnd).padding(22.dp)) { DragLabel("PASAR") }
        AnimatedVisibility(dragging && offsetY < -35f, modifier = Modifier.align(Alignment.TopCenter).padding(top = 22.dp)) { DragLabel("SUPER LIKE") }

        Column(modifier = Modifier.align(Alignment.BottomStart).padding(22.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${profile.name}, ${profile.age}", color = Color.White, style = MaterialTheme.typography.headlineSmall)
                if (profile.isVerified) { Spacer(Modifier.size(8.dp)); VerifiedBadge() }
                if (profile.isBoosted) { Spacer(Modifier.size(8.dp)); Text("DESTACADO", color = Color(0xFFFFD166), style = MaterialTheme.typography.labelSmall) }
            }
            Text("${profile.province} · ${profile.distanceLabel}", color = Color.White.copy(alpha = .85f), style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(8.dp))
            // The bio is limited to two lines so the action buttons stay in place whatever its
            // length.
            Text(profile.bio, color = Color.White, style = MaterialTheme.typography.bodyLarge, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
                // At most three interests are shown, so the row fits the card width.
                profile.interests.take(3).forEach { InterestPill(it) }
            }
            Spacer(Modifier.height(15.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                FilledTonalIconButton(onClick = onPass, modifier = Modifier.size(54.dp)) { Icon(Icons.Filled.Close, "Pasar") }
                Spacer(Modifier.size(22.dp))
                IconButton(onClick = onLike, modifier = Modifier.size(64.dp).clip(CircleShape).background(coral)) { Icon(Icons.Filled.Favorite, "Me gusta", tint = Color.White) }
                Spacer(Modifier.size(22.dp))
                FilledTonalIconButton(onClick = onSpecialLike, modifier = Modifier.size(54.dp)) { Icon(Icons.Filled.RocketLaunch, "Super like") }
            }
        }
    }

    // The dialog sits outside the card's Box, so the drag transform and clipping do not apply to
    // it.
    if (reportDialog) {
        ReportReasonDialog(
            profileName = profile.name,
            onDismiss = { reportDialog = false },
            onConfirm = { reason, details -> reportDialog = false; onReport(reason, details) },
        )
    }
}
