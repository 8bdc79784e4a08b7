/*
 * Renders the onboarding form from OnboardingViewModel's state, and each field writes back through
 * its update method. The only local state is whether the province menu is open. Photos come from
 * the system photo picker, interests from a fixed catalogue shown as toggle chips, and the
 * province from a read-only dropdown, so this screen can set only catalogue values or picked URIs.
 * Saving is left to the view model; the screen leaves only when state.saved turns true, through
 * the LaunchedEffect.
 */
package com.ixvabex.app.feature.onboarding

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.ixvabex.app.OnboardingViewModel
import com.ixvabex.app.core.designsystem.BrandHeader
import com.ixvabex.app.core.designsystem.IxvabexDimensions
import com.ixvabex.app.core.designsystem.IxvabexShapes
import com.ixvabex.app.core.designsystem.media
import com.ixvabex.app.core.model.DominicanProvinces
import com.ixvabex.app.core.model.InterestCatalog

/**
 * First profile of a new account. onComplete runs once the view model has saved and activated it.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun ProfileSetupScreen(onComplete: () -> Unit) {
    // Scoped to the current ViewModelStoreOwner, so entered values outlive recomposition.
    val viewModel: OnboardingViewModel = viewModel()
    val state by viewModel.state.collectAsState()
    // Plain remember, not the view model: menu visibility is UI-only and resets when the screen
    // leaves composition.
    var provinceMenuOpen by remember { mutableStateOf(false) }
    // A new pick replaces the earlier selection; the view model keeps at most six.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(6)) { uris ->
        if (uris.isNotEmpty()) viewModel.updatePhotos(uris)
    }

    // Keyed on saved, so onComplete runs when saved changes to true, not on every recomposition.
    // If saved is already true on entry, it runs at once.
    LaunchedEffect(state.saved) { if (state.saved) onComplete() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = IxvabexDimensions.pageHorizontal, vertical = IxvabexDimensions.spacingLg),
        verticalArrangement = Arrangement.spacedBy(IxvabexDimensions.spacingSm),
    ) {
        BrandHeader(subtitle = "Crea tu perfil")

        ProfileField("Nombre", state.name, viewModel::updateName)
        // The date is free text in the form the label asks for; nothing in this screen parses or
        // checks it.
        ProfileField("Fecha de nacimiento (AAAA-MM-DD)", state.birthDate, viewModel::updateBirthDate)
        // onExpandedChange lets a tap on the anchor field open or close the menu.
        ExposedDropdownMenuBox(expanded = provinceMenuOpen, onExpandedChange = { provinceMenuOpen = it }) {
            // Read-only with an empty onValueChange, so the province changes only through the menu
            // items below. menuAnchor ties the menu's position and toggling to this field.
            OutlinedTextField(
                value = state.province,
                onValueChange = {},
                readOnly = true,
                label = { Text("Provincia") },
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = provinceMenuOpen) },
                modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryNotEditable),
            )
            // Dismissing with an outside tap or back closes the menu and leaves the province
            // unchanged.
            ExposedDropdownMenu(expanded = provinceMenuOpen, onDismissRequest = { provinceMenuOpen = false }) {
                // Every entry of DominicanProvinces becomes an item; picking one stores it and
                // closes the menu.
                DominicanProvinces.forEach { province ->
                    DropdownMenuItem(
                        text = { Text(province) },
                        onClick = {
                            viewModel.updateProvince(province)
                            provinceMenuOpen = false
                        },
                    )
                }
            }
        }
        ProfileField("Municipio", state.municipality, viewModel::updateMunicipality)
        ProfileField("Género", state.gender, viewModel::updateGender)
        ProfileField("Pronombres", state.pronouns, viewModel::updatePronouns)
        ProfileField("Ocupación", state.occupation, viewModel::updateOccupation)
        ProfileField("Universidad", state.university, viewModel::updateUniversity)
        ProfileField("Usuario de Instagram", state.instagramUsername, viewModel::updateInstagramUsername)
        ProfileField("Enlace de Spotify", state.spotifyUrl, viewModel::updateSpotifyUrl)
        ProfileField("Qué buscas", state.intent, viewModel::updateIntent)
        // Unlike ProfileField this field is not single-line: minLines makes it at least three
        // lines tall, and it grows with the text.
        OutlinedTextField(
            value = state.bio,
            onValueChange = viewModel::updateBio,
            label = { Text("Sobre ti") },
            minLines = 3,
            modifier = Modifier.fillMaxWidth(),
        )

        Text("Intereses", style = MaterialTheme.typography.titleMedium)
        // FlowRow wraps the chips onto new rows when they don't fit the width.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            InterestCatalog.profileInterests.forEach { interest ->
                val selected = interest in state.interests
                // Each tap sends a whole new collection, with the interest removed if it was
                // selected or added if it was not. For example, with A and B selected, tapping B
                // sends just A.
                FilterChip(
                    selected = selected,
                    onClick = {
                        viewModel.updateInterests(if (selected) state.interests - interest else state.interests + interest)
                    },
                    label = { Text(interest) },
                )
            }
        }

        Text("Fotos", style = MaterialTheme.typography.titleMedium)
        // The count reads photoUris, so it shows what the view model kept after the picker
        // returned. In this screen the minimum of two appears only as text.
        Text(
            "${state.photoUris.size} de 6 fotos seleccionadas (mínimo 2).",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        if (state.photoUris.isNotEmpty()) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Thumbnails load straight from the picked content URIs through Coil, cropped to
                // 52 dp squares with the media shape.
                state.photoUris.forEach { uri ->
                    AsyncImage(
                        model = uri,
                        contentDescription = "Foto seleccionada",
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.size(52.dp).clip(IxvabexShapes.media),
                    )
                }
            }
        }
        // Launches the picker registered above for images only. A cancelled pick returns an empty
        // list, which the callback ignores, so the earlier photos stay.
        OutlinedButton(
            onClick = { photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
            enabled = !state.isSaving,
        ) {
            Text("Elegir fotos")
        }

        // Shows the view model's last save error, if any.
        state.errorMessage?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        // Disabled while saving, so a second tap cannot start another save. The spinner replaces
        // the label until isSaving clears.
        Button(onClick = viewModel::save, enabled = !state.isSaving, modifier = Modifier.fillMaxWidth()) {
            if (state.isSaving) {
                CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(18.dp))
            } else {
                Text("Guardar perfil")
            }
        }
    }
}

/**
 * One full-width, single-line labelled text field, used for every plain text entry of the form. It
 * holds no state: it shows value and reports each edit to onValueChange.
 */
@Composable
private fun ProfileField(label: String, value: String, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}
