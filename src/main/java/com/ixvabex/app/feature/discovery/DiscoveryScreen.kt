/*
 * Shows a swipe-based discovery screen: the first profile in the view model's UI state is drawn as
 * a draggable card, and each like, special like, pass, report or block is sent back to the view
 * model. The screen keeps two pieces of local state, whether the filters dialog is open and which
 * profile is open in the detail dialog, and each dialog closes itself by clearing that state after
 * calling the view model. The filters dialog edits text copies of the current filters and builds a
 * new filter object only when the user applies it. Both the card and the detail dialog lead into
 * one report dialog, which returns a reason code and optional evidence text.
 */
package com.ixvabex.app.feature.discovery

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.RocketLaunch
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.ixvabex.app.AppViewModel
import com.ixvabex.app.R
import com.ixvabex.app.core.designsystem.BrandHeader
import com.ixvabex.app.core.designsystem.EmptyState
import com.ixvabex.app.core.designsystem.InterestPill
import com.ixvabex.app.core.designsystem.IxvabexDimensions
import com.ixvabex.app.core.designsystem.VerifiedBadge
import com.ixvabex.app.core.designsystem.Coral
import com.ixvabex.app.core.model.DiscoveryFilters
import com.ixvabex.app.core.model.DominicanProvinces
import com.ixvabex.app.core.model.Profile

// Lays out the header, the error row, the profile area, the filters dialog and the profile detail dialog.
@Composable
fun DiscoveryScreen(appViewModel: AppViewModel, paddingValues: PaddingValues) {
    // collectAsState recomposes the screen for each new UI state, so the status row, the card and
    // both dialogs read the latest profiles, filters and loading flags.
    val uiState by appViewModel.uiState.collectAsState()
    var showFilters by remember { mutableStateOf(false) }
    // Holds the Profile captured when the card was tapped, so the detail dialog keeps showing that
    // profile even if the head of the list changes while it is open.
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
            // Opening the filters only flips local state; the dialog itself is composed after the
            // column, outside the layout.
            IconButton(onClick = { showFilters = true }) {
                Icon(
                    painter = painterResource(R.drawable.ic_baseline_filter_alt_24),
                    contentDescription = "Filtros de descubrimiento",
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
        }
        Spacer(Modifier.height(14.dp))
        // The error row exists only while statusMessage is non-null; the retry button calls load()
        // and leaves any change to the message to the view model.
        uiState.statusMessage?.let {
            Row(
                Modifier.fillMaxWidth().padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(it, Modifier.weight(1f), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                TextButton(onClick = { appViewModel.load() }) { Text("Reintentar") }
            }
        }
        // Only the head of the list is shown, so the next card appears only when the view model's
        // profile list gets a different first element.
        val profile = uiState.profiles.firstOrNull()
        // The transition is keyed on the profile object: a new head profile animates in, and null
        // animates to the spinner or empty view. The content lambda reads activeProfile rather
        // than profile, so outgoing content keeps drawing and acting on its own profile during the
        // animation, and the card's action lambdas capture that same instance.
        AnimatedContent(
            targetState = profile,
            modifier = Modifier.fillMaxWidth().weight(1f),
            label = "profile-card",
        ) { activeProfile ->
            when {
                // The spinner is shown only when there is nothing to display; if a load runs while
                // a profile is still at the head, the card stays visible.
                uiState.isLoading && activeProfile == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                // With no profile and no load running, the text depends on hasMoreProfiles: true
                // offers another page, false says every profile has been seen.
                activeProfile == null -> Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
                    EmptyState(
                        title = if (uiState.hasMoreProfiles) "Hay más perfiles disponibles" else "Ya viste todos los perfiles",
                        message = if (uiState.hasMoreProfiles) "Carga otra página para seguir descubriendo personas." else "Vuelve más tarde para descubrir nuevas personas.",
                        modifier = Modifier.weight(1f),
                    )
                    if (uiState.hasMoreProfiles) {
                        // The button is disabled while isLoadingMore is true, so repeated taps
                        // cannot start a second page load, and a small spinner replaces the label
                        // in the meantime.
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

    // The dialog gets the current uiState.filters; Apply forwards the new filters and closes,
    // while dismiss closes and drops the edits.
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
    // Each action calls the view model with the opened profile and then clears openedProfile,
    // which removes the dialog on the next composition; plain dismiss only clears it.
    openedProfile?.let { profile ->
        ProfileDetailDialog(
            profile = profile,
            onDismiss = { openedProfile = null },
            onLike = {
                appViewModel.like(profile)
                openedProfile = null
            },
            onPass = {
                appViewModel.pass(profile)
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

// Dialog for editing the discovery filters; numeric values are clamped when applied
// and blank text fields are sent as null.
@Composable
private fun FiltersDialog(
    filters: DiscoveryFilters,
    onDismiss: () -> Unit,
    onApply: (DiscoveryFilters) -> Unit,
) {
    // Every field is held as text so it can be blank while being edited, and each remember is
    // keyed on filters, so if a different filters value arrives while the dialog is open, all
    // edits reset to the new values.
    val minAge = remember(filters) { mutableStateOf(filters.minAge.toString()) }
    val maxAge = remember(filters) { mutableStateOf(filters.maxAge.toString()) }
    // Null optional filters become the empty string, which is the "no filter" state that Apply
    // turns back into null.
    val province = remember(filters) { mutableStateOf(filters.province.orEmpty()) }
    val maxDistance = remember(filters) { mutableStateOf(filters.maxDistanceKm.toString()) }
    val gender = remember(filters) { mutableStateOf(filters.gender.orEmpty()) }
    val intent = remember(filters) { mutableStateOf(filters.intent.orEmpty()) }
    val interest = remember(filters) { mutableStateOf(filters.interest.orEmpty()) }
    val verifiedOnly = remember(filters) { mutableStateOf(filters.verifiedOnly) }
    // The menu flag is not keyed on filters, so a filters change does not close an open province
    // menu.
    val provinceMenu = remember { mutableStateOf(false) }

    // On Apply, min age is clamped first so max age can use it as its lower bound. For example,
    // min "15" becomes 18 and max "10" then becomes 18; a blank min gives 18 and a blank max gives
    // 45; distance "0" becomes 1, "999" becomes 500 and blank gives 50. Blank optional texts are
    // sent as null.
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
                // Both age fields keep only digits and at most two of them, so any parsed age is 0
                // to 99 before the Apply clamp.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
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
                    // The field shows the all-provinces label when the value is empty, but the
                    // stored value stays empty, so Apply still sends a null province.
                    OutlinedTextField(
                        value = province.value.ifBlank { "Todas las provincias" },
                        onValueChange = {},
                        modifier = Modifier.fillMaxWidth(),
                        readOnly = true,
                        label = { Text("Provincia") },
                        singleLine = true,
                    )
                    // The text field keeps its taps for itself, so a layer over it opens the menu.
                    Box(Modifier.matchParentSize().clickable { provinceMenu.value = true })
                    // The menu lists every entry of DominicanProvinces in order, then a divider
                    // and a reset entry; choosing any item closes the menu.
                    DropdownMenu(
                        expanded = provinceMenu.value,
                        onDismissRequest = { provinceMenu.value = false },
                    ) {
                        DominicanProvinces.forEach { item ->
                            DropdownMenuItem(
                                text = { Text(item) },
                                onClick = {
                                    province.value = item
                                    provinceMenu.value = false
                                },
                            )
                        }
                        HorizontalDivider()
                        // The reset entry stores the empty string rather than the label, so it
                        // maps to a null province on Apply.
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
                // Three digits at most allows 0 to 999 while typing; Apply then clamps the value
                // into 1 to 500 km.
                OutlinedTextField(
                    value = maxDistance.value,
                    onValueChange = { maxDistance.value = it.filter(Char::isDigit).take(3) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Distancia maxima (km)") },
                    singleLine = true,
                )
                Spacer(Modifier.height(10.dp))
                // Gender, status and interest are free text cut to 40 characters; a value of only
                // spaces counts as blank and is sent as null, but non-blank values are sent
                // untrimmed.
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
                    // The switch writes straight into the dialog state; the stored filters change
                    // only when Apply builds the new object.
                    Switch(checked = verifiedOnly.value, onCheckedChange = { verifiedOnly.value = it })
                }
            }
        },
    )
}

// Helpers that read and write the filter dialog's state values.
private fun readMinAge(minAge: MutableState<String>): String = minAge.value
private fun writeMinAge(minAge: MutableState<String>, value: String) { minAge.value = value }
private fun readMaxAge(maxAge: MutableState<String>): String = maxAge.value
private fun writeMaxAge(maxAge: MutableState<String>, value: String) { maxAge.value = value }
private fun readProvince(province: MutableState<String>): String = province.value
private fun writeProvince(province: MutableState<String>, value: String) { province.value = value }
private fun readMaxDistance(maxDistance: MutableState<String>): String = maxDistance.value
private fun writeMaxDistance(maxDistance: MutableState<String>, value: String) { maxDistance.value = value }
private fun readGender(gender: MutableState<String>): String = gender.value
private fun writeGender(gender: MutableState<String>, value: String) { gender.value = value }
private fun readIntent(intent: MutableState<String>): String = intent.value
private fun writeIntent(intent: MutableState<String>, value: String) { intent.value = value }
private fun readInterest(interest: MutableState<String>): String = interest.value
private fun writeInterest(interest: MutableState<String>, value: String) { interest.value = value }
private fun readVerifiedOnly(verifiedOnly: MutableState<Boolean>): Boolean = verifiedOnly.value
private fun writeVerifiedOnly(verifiedOnly: MutableState<Boolean>, value: Boolean) { verifiedOnly.value = value }
private fun readProvinceMenu(provinceMenu: MutableState<Boolean>): Boolean = provinceMenu.value
private fun writeProvinceMenu(provinceMenu: MutableState<Boolean>, value: Boolean) { provinceMenu.value = value }

// Swipeable profile card: dragging past 180dp up, right or left triggers special like, like or pass.
@Composable
private fun ProfileCard(
    profile: Profile,
    onLike: () -> Unit,
    onSpecialLike: () -> Unit,
    onPass: () -> Unit,
    onReport: (String, String?) -> Unit,
    onBlock: () -> Unit,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Drag offsets, the drag flag and both menus are keyed on profile.id, so a new profile always
    // starts centred with its menu and report dialog closed.
    var offsetX by remember(profile.id) { mutableFloatStateOf(0f) }
    var offsetY by remember(profile.id) { mutableFloatStateOf(0f) }
    var dragging by remember(profile.id) { mutableStateOf(false) }
    var menuExpanded by remember(profile.id) { mutableStateOf(false) }
    var reportDialog by remember(profile.id) { mutableStateOf(false) }
    // Tilt is offsetX divided by 28, clamped to ±12 degrees and animated. For example, 140 px
    // right gives 5°, and 336 px or more in either direction reaches the 12° limit.
    val rotation by animateFloatAsState((offsetX / 28f).coerceIn(-12f, 12f), label = "card-rotation")
    // Density is read during composition so the drag-end callback can turn the 180dp threshold
    // into pixels.
    val density = LocalDensity.current

    Box(
        modifier = modifier
            .padding(bottom = 8.dp)
            .clip(MaterialTheme.shapes.large)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .pointerInput(profile.id) {
                // Because pointerInput is keyed on profile.id, the detector restarts for each new
                // profile and never invokes callbacks captured for an earlier card.
                detectDragGestures(
                    onDragStart = { dragging = true },
                    onDragEnd = {
                        dragging = false
                        val threshold = with(density) { 180.dp.toPx() }
                        when {
                            // Only one action fires per drag, and the upward check runs first. At
                            // density 2 the threshold is 360 px, so a drag ending at (400, -400)
                            // triggers special like only. Drags below the threshold fire nothing,
                            // and in every case both offsets return to zero afterwards.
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
                // Offsets and rotation are applied in the graphics layer, so the card moves and
                // tilts at draw time without a new layout pass.
                translationX = offsetX
                translationY = offsetY
                rotationZ = rotation
            },
    ) {
        // Crop scales the photo to cover the whole card, cutting off whatever overflows.
        AsyncImage(
            model = profile.imageUrl,
            contentDescription = "Foto de ${profile.name}",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // The gradient runs from transparent at the top to 82% black at the bottom, which keeps
        // the white name and bio text readable over bright photos.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.82f))),
                ),
        )
        Box(modifier = Modifier.align(Alignment.TopEnd).padding(12.dp)) {
            // The overflow menu is anchored in its own top-end box so it opens beside the icon,
            // not at the card's origin.
            IconButton(onClick = { menuExpanded = true }) { Icon(Icons.Filled.MoreVert, "Más opciones", tint = Color.White) }
            DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                // The report entry closes the menu before opening the report dialog, whereas the
                // block entry calls onBlock straight away with no confirmation step.
                DropdownMenuItem(text = { Text("Reportar perfil") }, onClick = { menuExpanded = false; reportDialog = true })
                DropdownMenuItem(text = { Text("Bloquear usuario") }, onClick = { menuExpanded = false; onBlock() })
            }
        }
        // The hints appear past 35 raw pixels on their axis and only while a drag is active. A
        // diagonal drag can show two hints at once: (50, -50) shows both the like and super-like
        // labels.
        AnimatedVisibility(dragging && offsetX > 35f, modifier = Modifier.align(Alignment.TopStart).padding(22.dp)) { DragLabel("ME GUSTA") }
        AnimatedVisibility(dragging && offsetX < -35f, modifier = Modifier.align(Alignment.TopEnd).padding(22.dp)) { DragLabel("PASAR") }
        AnimatedVisibility(dragging && offsetY < -35f, modifier = Modifier.align(Alignment.TopCenter).padding(top = 22.dp)) { DragLabel("SUPER LIKE") }

        Column(modifier = Modifier.align(Alignment.BottomStart).padding(22.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${profile.name}, ${profile.age}", color = Color.White, style = MaterialTheme.typography.headlineSmall)
                if (profile.isVerified) { Spacer(Modifier.size(8.dp)); VerifiedBadge() }
                // The highlighted tag is shown only when isBoosted is true and uses a fixed gold
                // colour, independent of the theme.
                if (profile.isBoosted) { Spacer(Modifier.size(8.dp)); Text("DESTACADO", color = Color(0xFFFFD166), style = MaterialTheme.typography.labelSmall) }
            }
            Text("${profile.province} · ${profile.distanceLabel}", color = Color.White.copy(alpha = .85f), style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(8.dp))
            // The bio is cut to two lines with an ellipsis; the detail dialog shows it in full.
            Text(profile.bio, color = Color.White, style = MaterialTheme.typography.bodyLarge, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
                // The card shows at most the first three interests, while the detail dialog lists
                // every one of them.
                profile.interests.take(3).forEach { InterestPill(it) }
            }
            Spacer(Modifier.height(15.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                // The buttons call the same callbacks as the swipes, but without moving or tilting
                // the card.
                FilledTonalIconButton(onClick = onPass, modifier = Modifier.size(54.dp)) { Icon(Icons.Filled.Close, "Pasar") }
                Spacer(Modifier.size(22.dp))
                IconButton(onClick = onLike, modifier = Modifier.size(64.dp).clip(CircleShape).background(Coral)) { Icon(Icons.Filled.Favorite, "Me gusta", tint = Color.White) }
                Spacer(Modifier.size(22.dp))
                FilledTonalIconButton(onClick = onSpecialLike, modifier = Modifier.size(54.dp)) { Icon(Icons.Filled.RocketLaunch, "Super like") }
            }
        }
    }

    // The report dialog closes itself before forwarding the chosen reason, so it is not left open
    // if the report replaces the current card.
    if (reportDialog) {
        ReportReasonDialog(
            profileName = profile.name,
            onDismiss = { reportDialog = false },
            onReport = { reason, details -> reportDialog = false; onReport(reason, details) },
        )
    }
}

// The label shown over the card while it is dragged toward an action; white on a dark tint so it
// reads over any photo.
@Composable
private fun DragLabel(text: String) {
    Text(
        text,
        modifier = Modifier
            .clip(MaterialTheme.shapes.small)
            .background(Color.Black.copy(alpha = 0.45f))
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = Color.White,
        style = MaterialTheme.typography.titleMedium,
    )
}

/**
 * Shows the full profile in a dialog, with a photo pager, optional identity, career and social
 * lines, and all interests. A Seguridad button swaps the dialog for a safety prompt that leads to
 * either blocking or the reason picker. The chosen reason and evidence go to onReport, and the
 * special-like button appears only when its callback is supplied.
 */
@Composable
fun ProfileDetailDialog(
    profile: Profile,
    onDismiss: () -> Unit,
    onLike: () -> Unit,
    onSpecialLike: (() -> Unit)? = null,
    onPass: () -> Unit,
    onReport: (reason: String, evidencePath: String?) -> Unit,
    onBlock: () -> Unit
) {
    // Both flags are keyed on profile.id, so opening a different profile always starts on the main
    // view.
    var showSafety by remember(profile.id) { mutableStateOf(false) }
    var showReportReasons by remember(profile.id) { mutableStateOf(false) }
    // While the safety prompt is up, the early return skips the profile dialog and the reason
    // picker, so only one AlertDialog is composed at a time.
    if (showSafety) {
        // Reportar closes the prompt and raises the reason picker on the next composition;
        // Bloquear closes the prompt and calls onBlock, and the caller decides whether the profile
        // dialog goes away.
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
        return
    }
    // With onSpecialLike left null, the confirm slot shows only the like button.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { onSpecialLike?.let { TextButton(it) { Text("Super like") } }; TextButton(onLike) { Text("Me gusta") } },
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
                // Uses imageUrls, or the single imageUrl when that list is empty, then drops blank
                // entries. For example, an empty imageUrls with a blank imageUrl gives an empty
                // list and a plain 260dp placeholder box.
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
                    // The pager keeps a fixed 260dp height so the text below does not jump while
                    // images load.
                    LazyRow(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(260.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Items are keyed by URL, and each one fills the row's full width, so one
                        // photo is visible at a time and a horizontal swipe pages to the next.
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
                                // The position counter, for example "2/3", is drawn only when
                                // there is more than one photo.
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
                // The online marker uses a fixed green instead of a theme colour.
                if (profile.isOnline) {
                    Text(
                        "● En línea",
                        modifier = Modifier.padding(top = 4.dp),
                        color = Color(0xFF2E9D62),
                        style = MaterialTheme.typography.labelMedium
                    )
                }
                // Optional fields such as intent, Instagram and Spotify are shown only when they
                // are non-null and not blank.
                profile.intent?.takeIf { it.isNotBlank() }?.let { intent ->
                    Text(
                        "Busca: $intent",
                        modifier = Modifier.padding(top = 4.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // Builds the identity line from gender, pronouns and municipality, skipping
                // missing ones. For example, gender "Mujer", null pronouns and municipality
                // "Santiago" give "Mujer · Santiago"; when all three are missing, nothing is
                // drawn.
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
                // Occupation and university follow the same rule: one line joined with a dot, and
                // no line when both are missing.
                listOfNotBlank(profile.occupation, profile.university)
                    .takeIf { it.isNotEmpty() }
                    ?.let { career ->
                        Text(
                            career.joinToString(" · "),
                            modifier = Modifier.padding(top = 8.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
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
                    // All interests sit in one non-wrapping Row, so a long list runs past the
                    // dialog's width rather than onto a new line.
                    profile.interests.forEach { InterestPill(it) }
                }
                // This only sets the flag; on the next composition the early return above replaces
                // the whole dialog with the safety prompt.
                TextButton(
                    onClick = { showSafety = true },
                    modifier = Modifier.align(Alignment.End)
                ) { Text("Seguridad") }
            }
        }
    )
    // The reason picker is composed after, and so on top of, the profile dialog; it forwards the
    // report and then hides itself.
    if (showReportReasons) {
        ReportReasonDialog(
            profileName = profile.name,
            onDismiss = { showReportReasons = false },
            onReport = { reason, evidence ->
                onReport(reason, evidence)
                showReportReasons = false
            }
        )
    }
}

/**
 * Drops nulls first and then blank strings, keeping the remaining values in argument order; it
 * returns an empty list when nothing is left.
 */
private fun listOfNotBlank(vararg values: String?): List<String> =
    values
        .filterNotNull()
        .filter { it.isNotBlank() }

/**
 * Lists the report reasons as buttons under an optional evidence field. Tapping a reason sends its
 * code and the trimmed evidence to onReport, and the dialog closes only when the caller clears its
 * own flag, while Cerrar just dismisses it.
 */
@Composable
fun ReportReasonDialog(
    profileName: String,
    onDismiss: () -> Unit,
    onReport: (String, String?) -> Unit
) {
    // Evidence text is reset whenever the reported profile changes.
    var evidenceDetails by remember(profileName) { mutableStateOf("") }
    // The first element of each pair is the code passed to onReport, and the second is the label
    // the user sees; the list is rebuilt on each composition.
    val reasons = listOf(
        "spam" to "Spam",
        "fake_profile" to "Perfil falso",
        "harassment" to "Acoso",
        "sexual_content" to "Contenido sexual inapropiado",
        "minor" to "Posible menor de edad",
        "scam" to "Estafa",
        "threats" to "Amenazas",
        "hate_speech" to "Discurso de odio",
        "other" to "Otro"
    )
    // The only confirm button dismisses; a report is sent only through one of the reason buttons
    // below.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Cerrar") } },
        title = { Text("Reportar a $profileName") },
        text = {
            Column {
                Text(
                    "Selecciona el motivo. El equipo de seguridad revisará el caso.",
                    style = MaterialTheme.typography.bodyMedium
                )
                // Evidence is cut to 1000 characters as it is typed, matching the limit stated in
                // the supporting text.
                OutlinedTextField(
                    value = evidenceDetails,
                    onValueChange = { evidenceDetails = it.take(1000) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                    label = { Text("Evidencia (opcional)") },
                    supportingText = { Text("Máximo 1000 caracteres") },
                    maxLines = 4,
                    minLines = 2
                )
                // Each button trims the evidence and sends null when it is blank: "   " becomes
                // null and " foto " becomes "foto". This dialog does not hide itself, because
                // closing is left to the caller's onReport.
                reasons.forEach { (reason, label) ->
                    TextButton(
                        onClick = {
                            val evidence = evidenceDetails.trim().takeIf { it.isNotBlank() }
                            onReport(reason, evidence)
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(label)
                    }
                }
            }
        }
    )
}

// Reads and writes the evidence-details text used by the report dialog.
private var MutableState<String>.evidenceDetails: String
    get() = this.value
    set(value) { this.value = value }

// Small state accessors and the report callback used by the profile card.

private fun readOffsetX(offsetXDelegate: MutableFloatState): Float = offsetXDelegate.floatValue

private fun writeOffsetX(
    offsetXDelegate: MutableFloatState,
    value: Float,
) {
    offsetXDelegate.floatValue = value
}

private fun readOffsetY(offsetYDelegate: MutableFloatState): Float = offsetYDelegate.floatValue

private fun writeOffsetY(
    offsetYDelegate: MutableFloatState,
    value: Float,
) {
    offsetYDelegate.floatValue = value
}

private fun readDragging(draggingDelegate: MutableState<Boolean>): Boolean = draggingDelegate.value

private fun writeDragging(
    draggingDelegate: MutableState<Boolean>,
    value: Boolean,
) {
    draggingDelegate.value = value
}

private fun readMenuExpanded(menuExpandedDelegate: MutableState<Boolean>): Boolean = menuExpandedDelegate.value

private fun writeMenuExpanded(
    menuExpandedDelegate: MutableState<Boolean>,
    value: Boolean,
) {
    menuExpandedDelegate.value = value
}

private fun readReportDialog(reportDialogDelegate: MutableState<Boolean>): Boolean = reportDialogDelegate.value

private fun writeReportDialog(
    reportDialogDelegate: MutableState<Boolean>,
    value: Boolean,
) {
    reportDialogDelegate.value = value
}

private fun readRotation(rotationDelegate: State<Float>): Float = rotationDelegate.value

/**
 * Clears the report-dialog flag before calling onReport, the same order the card's inline report
 * lambda uses, so the dialog is already marked closed when the report is handled.
 */
private fun reportConfirmed(
    onReport: (reason: String, evidence: String?) -> Unit,
    reportDialogDelegate: MutableState<Boolean>,
    reason: String,
    evidence: String?,
) {
    writeReportDialog(reportDialogDelegate, false)
    onReport(reason, evidence)
}
