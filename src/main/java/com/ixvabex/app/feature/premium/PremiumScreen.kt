/*
 * Shows the user's subscription status in a dialog driven by PremiumViewModel's state. It shows a
 * spinner while loading, then an error text if one is set, and otherwise the plan, its end time,
 * any boost end time and a note about the payment backend. The confirm button and an outside
 * dismissal both just call onDismiss, and the dialog changes no state itself.
 */
package com.ixvabex.app.feature.premium

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

@Composable
fun PremiumScreen(
    onDismiss: () -> Unit,
    viewModel: PremiumViewModel = viewModel()
) {
    // collectAsState recomposes the dialog each time the view model's state emits, so every branch
    // below reads the latest snapshot.
    val state by viewModel.state.collectAsState()

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Cerrar") }
        },
        title = { Text("Plan Premium") },
        text = {
            when {
                // Loading wins over errors: an error message stays hidden while isLoading is true.
                state.isLoading -> CircularProgressIndicator()
                // The check above already rules out null, and orEmpty only gives Text a non-null
                // String.
                state.errorMessage != null -> Text(
                    text = state.errorMessage.orEmpty(),
                    color = MaterialTheme.colorScheme.error
                )
                else -> Column {
                    // Only the exact plan value "ixvabex_plus" counts as premium. Any other value,
                    // null included, shows the free plan.
                    Text(
                        text = if (state.plan == "ixvabex_plus") "Plan Premium activo" else "Plan gratuito",
                        style = MaterialTheme.typography.titleMedium
                    )
                    Text(
                        text = if (state.plan == "ixvabex_plus") {
                            // A null end time means the plan has no expiry; otherwise formatDate
                            // swaps 'T' for a space, drops everything from 'Z' on and keeps the
                            // first 16 characters.
                            state.planEndsAt?.let { "Activo hasta ${formatDate(it)}." } ?: "Activo sin fecha de vencimiento."
                        } else {
                            "Tu cuenta puede usar las funciones principales de IXVABEX sin pagar."
                        },
                        modifier = Modifier.padding(top = 8.dp)
                    )
                    // The boost line does not depend on the plan, so a free account can still show
                    // it.
                    state.boostEndsAt?.let {
                        Text(
                            text = "Perfil destacado hasta ${formatDate(it)}.",
                            modifier = Modifier.padding(top = 8.dp)
                        )
                    }
                    // This notice appears in every loaded state without an error.
                    Text(
                        text = "Las suscripciones y activaciones se conceden únicamente desde el backend de pagos; la aplicación no puede autoasignar derechos.",
                        modifier = Modifier.padding(top = 14.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    )
}

// Turns an ISO-8601 timestamp into "yyyy-MM-dd HH:mm".
private fun formatDate(value: String): String = value.replace('T', ' ').substringBefore('Z').take(16)
