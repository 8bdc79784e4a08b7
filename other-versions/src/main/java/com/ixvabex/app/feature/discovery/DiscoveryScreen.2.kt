/*
 * Shows the discovery screen's two dialogs, a filter editor and a profile detail view, and passes
 * the user's choices to AppViewModel. DiscoveryScreen collects the view model's UI state and
 * passes its current filters and listen languages into FilterSheet. The sheet's result goes back
 * through updateFilters. FilterSheet keeps its own draft copy of every filter field, so edits stay
 * local until Apply builds a new DiscoveryFilters, and Cancel or dismissing drops them. Profile
 * actions (like, pass, report, block) are forwarded along with the profile that was open.
 */
package com.ixvabex.app.feature.discovery

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.ixvabex.app.AppViewModel
import com.ixvabex.app.core.model.DiscoveryFilters
import com.ixvabex.app.core.model.Profile
import kotlin.math.roundToInt

@Composable
fun DiscoveryScreen(appViewModel: AppViewModel) {
    // Collecting uiState as Compose state recomposes the screen on each emission, which also hands
    // fresh filters to FilterSheet.
    val state by appViewModel.uiState.collectAsState()
    // Both dialog flags live only in this composition: remember keeps them across recompositions
    // but not after the screen leaves composition.
    var showFilters by remember { mutableStateOf(false) }
    var openedProfile by remember { mutableStateOf<Profile?>(null) }

    if (showFilters) {
        // onApply hides the sheet before calling updateFilters, so the dialog is gone however the
        // view model handles the new filters.
        FilterSheet(
            filters = state.filters,
            listenLanguages = state.listenLanguages,
            onDismiss = { showFilters = false },
            onApply = { filters: DiscoveryFilters ->
                showFilters = false
                appViewModel.updateFilters(filters)
            }
        )
    }

    // Every action on the opened profile closes it before handing the profile to the view model.
    openedProfile?.let { profile ->
        ProfileDetailDialog(
            profile = profile,
            onLike = {
                openedProfile = null
                appViewModel.like(profile)
            },
            onPass = {
                openedProfile = null
                appViewModel.pass(profile)
            },
            onReport = { reason: String, evidence: String? ->
                openedProfile = null
                appViewModel.report(profile, reason, evidence)
            },
            onBlock = {
                openedProfile = null
                appViewModel.block(profile)
            }
        )
    }
}

/**
 * Editing happens on draft copies of the incoming filters. onApply receives a newly built
 * DiscoveryFilters, while outside taps and Cancel both call onDismiss and so both discard the
 * drafts.
 */
@Composable
private fun FilterSheet(
    filters: DiscoveryFilters,
    listenLanguages: List<String>,
    onDismiss: () -> Unit,
    onApply: (DiscoveryFilters) -> Unit
) {
    // Each draft is keyed on filters: when a different filters value arrives, such as after
    // updateFilters, every draft resets to it and unsaved edits are lost. Integer fields are held
    // as floats so the sliders can edit them directly.
    var minAge by remember(filters) { mutableFloatStateOf(filters.minAge.toFloat()) }
    var maxAge by remember(filters) { mutableFloatStateOf(filters.maxAge.toFloat()) }
    var language by remember(filters) { mutableStateOf(filters.language) }
    var maxDistance by remember(filters) { mutableFloatStateOf(filters.maxDistanceKm.toFloat()) }
    var maxInterests by remember(filters) { mutableFloatStateOf(filters.maxSharedInterestsTarget.toFloat()) }
    var church by remember(filters) { mutableStateOf(filters.churchAffiliation) }
    var onlineOnly by remember(filters) { mutableStateOf(filters.onlineOnly) }
    var activeThisWeek by remember(filters) { mutableStateOf(filters.activeThisWeek) }
    // The RangeSlider start is clamped to maxAge so the range is never inverted: with minAge 40
    // and maxAge 30 it shows 30..30, while the label still reads 40–30 until dragged. Slider
    // values are rounded only for labels and on Apply, so a distance of 57.5 becomes 58 km. steps
    // = 7 on 0..8 gives nine stops, one per whole number. The DiscoveryFilters arguments are
    // positional, so their order must follow its constructor.
    Dialog(onDismissRequest = onDismiss) { Surface(shape = RoundedCornerShape(28.dp), tonalElevation = 8.dp) { Column(Modifier.padding(22.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) { Text("Discovery controls", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Black); GlassBadge("Max 2 languages used for discovery"); Text("Age range: ${minAge.roundToInt()}–${maxAge.roundToInt()}"); RangeSlider(value = minAge.coerceAtMost(maxAge)..maxAge, onValueChange = { minAge = it.start; maxAge = it.endInclusive }, valueRange = 18f..80f); LookupDropdown("Cebuano preference", language, listenLanguages, onSelect = { language = it }); Text("Max distance: ${maxDistance.roundToInt()} km"); Slider(value = maxDistance, onValueChange = { maxDistance = it }, valueRange = 0f..200f); Text("Max visible shared interests where available: ${maxInterests.roundToInt()}"); Slider(value = maxInterests, onValueChange = { maxInterests = it }, valueRange = 0f..8f, steps = 7); LookupDropdown("Church affiliation", church, churchAffiliations, onSelect = { church = it }); Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) { Column(Modifier.weight(1f)) { Text("Online-only", fontWeight = FontWeight.Bold); Text("Prioritize currently online profiles.") }; Switch(onlineOnly, { onlineOnly = it }) }; Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) { Column(Modifier.weight(1f)) { Text("Active this week only", fontWeight = FontWeight.Bold); Text("Show profiles active in the last 7 days.") }; Switch(activeThisWeek, { activeThisWeek = it }) }; Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) { OutlinedButton(onDismiss, Modifier.weight(1f)) { Text("Cancel") }; Button({ onApply(DiscoveryFilters(minAge.roundToInt(), maxAge.roundToInt(), language, maxDistance.roundToInt(), maxInterests.roundToInt(), church, onlineOnly, activeThisWeek)) }, Modifier.weight(1f)) { Text("Apply") } } } } }
}
