package com.ixvabex.app.feature.discovery

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.ixvabex.app.AppViewModel
import com.ixvabex.app.R
import com.ixvabex.app.core.designsystem.BrandHeader
import com.ixvabex.app.core.designsystem.EmptyState
import com.ixvabex.app.core.designsystem.IxvabexDimensions
import com.ixvabex.app.core.model.Profile

// Lays out the header, the error row, the profile area, the filters dialog and the profile detail dialog.
@Composable
fun DiscoveryScreen(appViewModel: AppViewModel, paddingValues: PaddingValues) {
    val uiState by appViewModel.uiState.collectAsState()
    var showFilters by remember { mutableStateOf(false) }
    // This holds its own copy of the profile, so the detail dialog stays on that person even if
    // the card underneath changes. Plain `remember` state does not survive activity recreation, so
    // open dialogs are not restored.
    var openedProfile by remember { mutableStateOf<Profile?>(null) }
    Column(
        modifier = Modifier.fillMaxSize().padding(paddingValues).padding(horizontal = IxvabexDimensions.pageHorizontal).padding(top = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BrandHeader(subtitle = "Descubre conexiones reales")
            IconButton(onClick = { showFilters = true }) {
                androidx.compose.material3.Icon(
                    painter = painterResource(R.drawable.ic_baseline_filter_alt_24),
                    contentDescription = "Filtros de descubrimiento",
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
        }
        Spacer(Modifier.height(14.dp))
        // The error row sits above the content rather than replacing it, so an error and a profile
        // card can show together.
        uiState.errorMessage?.let {
            Row(
                Modifier.fillMaxWidth().padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(it, Modifier.weight(1f), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                TextButton(onClick = { appViewModel.load() }) { Text("Reintentar") }
            }
        }
        // Only the head of the list is shown. The card area changes whenever that first profile
        // changes, and null means the list is empty.
        val profile = uiState.profiles.firstOrNull()
        // The lambda parameter, not `profile`, is used below. During the transition the outgoing
        // card keeps rendering its own profile instead of the incoming one.
        AnimatedContent(
            targetState = profile,
            modifier = Modifier.fillMaxWidth().weight(1f),
            label = "profile-card",
        ) { activeProfile ->
            when {
                // The spinner replaces the area only when nothing is shown yet. A reload with a
                // profile on screen keeps the card visible.
                uiState.isLoading && activeProfile == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                activeProfile == null -> Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
                    EmptyState(
                        title = if (uiState.hasMoreProfiles) "Hay más perfiles disponibles" else "Ya viste todos los perfiles",
                        message = if (uiState.hasMoreProfiles) "Carga otra página para seguir descubriendo personas." else "Vuelve más tarde para descubrir nuevas personas.",
                        modifier = Modifier.weight(1f),
                    )
                    // The load button appears only when more profiles exist. Otherwise the empty
                    // state is the end of the list.
                    if (uiState.hasMoreProfiles) {
                        // Disabled while a page is loading, so repeated taps cannot start
                        // overlapping page requests.
                        Button(onClick = appViewModel::loadMoreProfiles, enabled = !uiState.isLoadingMore) {
                            if (uiState.isLoadingMore) {
                                CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(18.dp))
                            } else {
                                Text("Cargar más perfiles")
                            }
                        }
                        Spacer(Modifier.height(16.dp))
                    }
                }
                else -> ProfileCard(
                    profile = activeProfile,
                    onLike = { appViewModel.like(activeProfile) },
                    onSpecialLike = { appViewModel.specialLike(activeProfile) },
                    onPass = { appViewModel.pass(activeProfile) },
                    onReport = { reason, details -> appViewModel.report(activeProfile, reason, details) },
                    onBlock = { appViewModel.block(activeProfile) },
                    onOpen = {
                        appViewModel.profileViewed()
                        openedProfile = activeProfile
                    },
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
    }

    // The dialog receives the current filters. It closes only on dismiss or after `updateFilters`
    // runs.
    if (showFilters) {
        FiltersDialog(
            filters = uiState.filters,
            onDismiss = { showFilters = false },
            onApply = {
                appViewModel.updateFilters(it)
                showFilters = false
            },
        )
    }
    // Every action except close calls the view model first and then clears the state, so the
    // dialog always closes after acting.
    openedProfile?.let { profile ->
        ProfileDetailDialog(
            profile = profile,
            onClose = { openedProfile = null },
            onLike = {
                appViewModel.like(profile)
                openedProfile = null
            },
            onSpecialLike = {
                appViewModel.specialLike(profile)
                openedProfile = null
            },
            onReport = { reason, details ->
                appViewModel.report(profile, reason, details)
                openedProfile = null
            },
            onBlock = {
                appViewModel.block(profile)
                openedProfile = null
            },
        )
    }
}
