package com.ixvabex.app.feature.discovery

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixvabex.app.core.model.DiscoveryFilters

// Dialog for editing the discovery filters; numeric values are clamped when applied
// and blank text fields are sent as null.
@Composable
private fun FiltersDialog(
    filters: DiscoveryFilters,
    onDismiss: () -> Unit,
    onApply: (DiscoveryFilters) -> Unit,
) {
    // Keyed on filters, so every draft resets to the incoming values when a new filters object
    // arrives; until then edits survive recomposition. Nothing reaches the caller until Aplicar is
    // pressed.
    val minAge = remember(filters) { mutableStateOf(filters.minAge.toString()) }
    val maxAge = remember(filters) { mutableStateOf(filters.maxAge.toString()) }
    val province = remember(filters) { mutableStateOf(filters.province.orEmpty()) }
    val maxDistance = remember(filters) { mutableStateOf(filters.maxDistanceKm.toString()) }
    val gender = remember(filters) { mutableStateOf(filters.gender.orEmpty()) }
    val intent = remember(filters) { mutableStateOf(filters.intent.orEmpty()) }
    val interest = remember(filters) { mutableStateOf(filters.interest.orEmpty()) }
    val verifiedOnly = remember(filters) { mutableStateOf(filters.verifiedOnly) }
    // Not keyed on filters, so the menu's open state is kept when the filters change.
    val provinceMenu = remember { mutableStateOf(false) }

    // On apply, text is parsed and clamped. Min age goes to 18..99, or 18 if empty. Max age is
    // clamped to minAge..99, or 45 if empty. Distance goes to 1..500, or 50 if empty. For example,
    // min "17" with max "10" gives 18 and 18, and distance "999" gives 500.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    val parsedMinAge = minAge.value.toIntOrNull()?.coerceIn(18, 99) ?: 18
                    val parsedMaxAge = maxAge.value.toIntOrNull()?.coerceIn(parsedMinAge, 99) ?: 45
                    val parsedDistance = maxDistance.value.toIntOrNull()?.coerceIn(1, 500) ?: 50
                    onApply(
                        DiscoveryFilters(
                            minAge = parsedMinAge,
                            maxAge = parsedMaxAge,
                            province = province.value.takeIf { it.isNotBlank() },
                            verifiedOnly = verifiedOnly.value,
                            maxDistanceKm = parsedDistance,
                            gender = gender.value.takeIf { it.isNotBlank() },
                            intent = intent.value.takeIf { it.isNotBlank() },
                            interest = interest.value.takeIf { it.isNotBlank() },
                        ),
                    )
                },
            ) { Text("Aplicar") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancelar") }
        },
        title = { Text("Filtros de busqueda") },
        text = {
            Column {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Only digits are kept, capped at two characters, so parsing can only fail on
                    // an empty field and the raw value stays at or below 99.
                    OutlinedTextField(
                        value = minAge.value,
                        onValueChange = { minAge.value = it.filter(Char::isDigit).take(2) },
                        modifier = Modifier.weight(1f),
                        label = { Text("Edad min") },
                        singleLine = true,
                    )
                    OutlinedTextField(
                        value = maxAge.value,
                        onValueChange = { maxAge.value = it.filter(Char::isDigit).take(2) },
                        modifier = Modifier.weight(1f),
                        label = { Text("Edad max") },
                        singleLine = true,
                    )
                }
                Spacer(Modifier.height(10.dp))
                Box(contentAlignment = Alignment.TopStart) {
                    // Shows the placeholder label while the state holds "". The state itself stays
                    // blank, so apply still sends a null province.
                    OutlinedTextField(
                        value = province.value.ifBlank { "Todas las provincias" },
                        onValueChange = {},
                        modifier = Modifier.fillMaxWidth().clickable { provinceMenu.value = true },
                        readOnly = true,
                        label = { Text("Provincia") },
                        singleLine = true,
                    )
                    DropdownMenu(
                        expanded = provinceMenu.value,
                        onDismissRequest = { provinceMenu.value = false },
                    ) {
                        // The chosen entry's display text is stored as the province value.
                        PROVINCES_EC.forEach { item ->
                            DropdownMenuItem(
                                text = { Text(item) },
                                onClick = {
                                    province.value = item
                                    provinceMenu.value = false
                                },
                            )
                        }
                        HorizontalDivider()
                        // Resetting to "" means "all provinces"; apply turns it into null.
                        DropdownMenuItem(
                            text = { Text("Todas las provincias") },
                            onClick = {
                                province.value = ""
                                provinceMenu.value = false
                            },
                        )
                    }
                }
                Spacer(Modifier.height(10.dp))
                // Three digits allow up to 999 here; apply brings that down to 500.
                OutlinedTextField(
                    value = maxDistance.value,
                    onValueChange = { maxDistance.value = it.filter(Char::isDigit).take(3) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Distancia maxima (km)") },
                    singleLine = true,
                )
                Spacer(Modifier.height(10.dp))
                // Capped at 40 characters. Apply sends null only for blank or whitespace-only
                // text; anything else is sent untrimmed.
                OutlinedTextField(
                    value = gender.value,
                    onValueChange = { gender.value = it.take(40) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Genero") },
                    supportingText = { Text("Opcional") },
                    singleLine = true,
                )
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(
                    value = intent.value,
                    onValueChange = { intent.value = it.take(40) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Estatus") },
                    supportingText = { Text("Opcional") },
                    singleLine = true,
                )
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(
                    value = interest.value,
                    onValueChange = { interest.value = it.take(40) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Interes") },
                    supportingText = { Text("Opcional") },
                    singleLine = true,
                )
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text("Solo perfiles verificados")
                    // The toggle changes only the draft; it is applied with the other fields on
                    // confirm.
                    Switch(checked = verifiedOnly.value, onCheckedChange = { verifiedOnly.value = it })
                }
            }
        },
    )
}
