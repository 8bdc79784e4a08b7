package com.ixvabex.app.feature.discovery

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Drops nulls and whitespace-only strings and keeps the remaining values in their given order.
 */
private fun listOfNotBlank(vararg values: String?): List<String> =
    values
        .filterNotNull()
        .filter { it.isNotBlank() }

@Composable
fun ReportReasonDialog(
    profileName: String,
    onDismiss: () -> Unit,
    onReport: (String, String?) -> Unit
) {
    // Evidence text is reset whenever the reported profile changes.
    var evidenceDetails by remember(profileName) { mutableStateOf("") }
    // The first value of each pair is the code passed to onReport, and the second is only the
    // visible label.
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
    // The confirm button only closes the dialog. A report is sent only by tapping one of the
    // reason buttons.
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
                // take(1000) cuts longer input, including pasted text, to 1000 UTF-16 chars.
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
                // Evidence is trimmed before sending, and blank evidence is sent as null.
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
