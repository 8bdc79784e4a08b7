/*
 * Shows the explore tab: a row of interest categories above a two-column grid of profiles taken
 * from the shared app state. The chosen category and the profile whose detail dialog is open live
 * only in this composable. The profile list, loading flag, status message and filters come from
 * AppViewModel. Changing the category or the filters starts a new load for the chosen category,
 * and the resulting state picks a spinner, an error with retry, an empty message or the grid.
 * Tapping a card opens ProfileDetailDialog, whose like, pass, report and block actions close the
 * dialog and pass the profile on to the view model.
 */
package com.ixvabex.app.feature.explore

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.ixvabex.app.AppViewModel
import com.ixvabex.app.core.designsystem.EmptyState
import com.ixvabex.app.core.designsystem.IxvabexDimensions
import com.ixvabex.app.core.model.InterestCatalog
import com.ixvabex.app.core.model.Profile
import com.ixvabex.app.feature.discovery.ProfileDetailDialog

@Composable
fun ExploreScreen(appViewModel: AppViewModel, paddingValues: PaddingValues) {
    val uiState by appViewModel.uiState.collectAsState()
    val categories = InterestCatalog.exploreCategories
    // Starts on the first catalog category and is kept across recompositions, but it resets
    // whenever this composable leaves the composition.
    var selectedCategory by remember { mutableStateOf(categories.first()) }
    // Null means no dialog is shown; a non-null value opens ProfileDetailDialog for that profile,
    // drawn after the column.
    var openedProfile by remember { mutableStateOf<Profile?>(null) }

    val profiles = uiState.exploreProfiles
    val filters = uiState.filters

    // Keyed on both values, so it runs on first composition and again whenever the user picks
    // another chip or the filters in the state stop being equal to the previous ones.
    LaunchedEffect(selectedCategory, filters) {
        appViewModel.loadExplore(selectedCategory)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(paddingValues)
            .padding(horizontal = IxvabexDimensions.pageHorizontal, vertical = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(text = "Explorar", style = MaterialTheme.typography.headlineSmall)
        Text(
            text = "Encuentra personas que comparten tu energía.",
            modifier = Modifier.padding(top = 4.dp, bottom = 18.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
            items(categories) { category ->
                FilterChip(
                    selected = category == selectedCategory,
                    onClick = { selectedCategory = category },
                    label = { Text(text = category) },
                )
            }
        }

        // The spinner, error and empty views appear only while the list is empty; once profiles
        // exist, they stay in the grid even during a reload or after a failed one.
        if (uiState.isLoadingExplore && profiles.isEmpty()) {
            // weight(1f) lets the box take the height left below the title and chips rather than
            // the whole column.
            Box(modifier = Modifier.fillMaxSize().weight(1f), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else if (uiState.exploreStatusMessage != null && profiles.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize().weight(1f), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(text = uiState.exploreStatusMessage ?: "", color = MaterialTheme.colorScheme.error)
                    // The retry calls loadExplore directly because the effect's keys have not
                    // changed, so the effect would not run again on its own.
                    Button(
                        onClick = { appViewModel.loadExplore(selectedCategory) },
                        modifier = Modifier.padding(top = 12.dp),
                    ) {
                        Text(text = "Reintentar")
                    }
                }
            }
        } else if (profiles.isEmpty()) {
            EmptyState(
                "No hay perfiles en esta categoría",
                "Prueba otra categoría o vuelve más tarde para descubrir nuevas personas.",
                Modifier.fillMaxSize().weight(1f),
            )
        } else {
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                contentPadding = PaddingValues(top = 18.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Keyed on id, so cards keep their identity when the list changes order; ids must
                // be unique, since lazy grids reject a repeated key.
                items(profiles, key = { it.id }) { profile ->
                    ExploreProfileCard(profile = profile, onClick = { openedProfile = profile })
                }
            }
        }
    }

    // Each action clears openedProfile first, so the dialog closes whatever the view model then
    // does with the profile.
    openedProfile?.let { profile ->
        ProfileDetailDialog(
            profile = profile,
            onDismiss = { openedProfile = null },
            onLike = {
                openedProfile = null
                appViewModel.like(profile)
            },
            onPass = {
                openedProfile = null
                appViewModel.pass(profile)
            },
            onReport = { reason, evidence ->
                openedProfile = null
                appViewModel.report(profile, reason, evidence)
            },
            onBlock = {
                openedProfile = null
                appViewModel.block(profile)
            },
        )
    }
}

/**
 * Draws one grid cell as a tappable column: a 220 dp image cropped to fill the cell width, then
 * the name with the age, and the province in a muted colour below.
 */
@Composable
private fun ExploreProfileCard(profile: Profile, onClick: () -> Unit) {
    Column(
        modifier = Modifier.clickable(onClick = onClick),
    ) {
        AsyncImage(
            model = profile.imageUrl,
            contentDescription = "Perfil de ${profile.name}",
            modifier = Modifier.fillMaxWidth().height(220.dp).clip(MaterialTheme.shapes.medium),
            contentScale = ContentScale.Crop,
        )
        Text(
            text = "${profile.name}, ${profile.age}",
            modifier = Modifier.padding(top = 6.dp),
            style = MaterialTheme.typography.titleSmall,
        )
        Text(
            text = profile.province,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
