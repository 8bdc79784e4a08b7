/*
 * Small building blocks that the screens share: a brand header, an empty-state message, pills and
 * chips for labels, a verified badge and a profile avatar. Each one reads colors and type from
 * MaterialTheme and spacing or shapes from the design system, so it follows IxvabexTheme wherever
 * it is placed. None of them holds state; everything they show comes from their parameters.
 */
package com.ixvabex.app.core.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/**
 * Shows the brand word in the primary color at black weight, with the caller's subtitle beneath it
 * in the muted onSurfaceVariant tone.
 */
@Composable
fun BrandHeader(subtitle: String) {
    Column {
        Text(
            "IXVABEX",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Black,
        )
        Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Callers name the explanatory text either `body` or `message`; both fill the same line.
 */
@Composable
fun EmptyState(title: String, body: String = "", modifier: Modifier = Modifier, message: String = body) {
    // The caller's modifier comes first in the chain, so its size or fill applies outside the
    // large inner padding; the title and message are centered both ways.
    Column(
        modifier = modifier.padding(IxvabexDimensions.spacingLg),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        // With neither body nor message passed, this Text is still laid out below the title,
        // empty, with its top spacing.
        Text(
            message,
            modifier = Modifier.padding(top = IxvabexDimensions.spacingXs),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Shows an interest label on the secondary container color. It has the same padding and shape as
 * StatusChip but uses a larger label style.
 */
@Composable
fun InterestPill(text: String) {
    Surface(shape = IxvabexShapes.small, color = MaterialTheme.colorScheme.secondaryContainer) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * The icon is a fixed 20 dp in CaribbeanBlue rather than a theme color, and it has a spoken
 * description for screen readers.
 */
@Composable
fun VerifiedBadge() {
    Icon(Icons.Filled.Verified, contentDescription = "Verificado", tint = CaribbeanBlue, modifier = Modifier.size(20.dp))
}

/**
 * Uses the primary container color pair, while InterestPill uses the secondary pair, so statuses
 * and interests look different.
 */
@Composable
fun StatusChip(text: String) {
    Surface(shape = IxvabexShapes.small, color = MaterialTheme.colorScheme.primaryContainer) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * The photo when there is one; otherwise the first letter of the name on a tinted square. The
 * caller's modifier sets size and clip.
 */
@Composable
fun MatchAvatar(displayName: String, photoUrl: String?, modifier: Modifier = Modifier) {
    // Any non-null URL is handed to Coil. Crop fills the caller's box and cuts the edges of photos
    // whose shape differs from it.
    if (photoUrl != null) {
        AsyncImage(
            model = photoUrl,
            contentDescription = "Foto de $displayName",
            modifier = modifier,
            contentScale = ContentScale.Crop,
        )
    } else {
        Box(modifier.background(MaterialTheme.colorScheme.primaryContainer), contentAlignment = Alignment.Center) {
            // For an empty name, take(1) gives an empty string, and the square shows no letter.
            Text(
                displayName.take(1).uppercase(),
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                style = MaterialTheme.typography.titleLarge,
            )
        }
    }
}
