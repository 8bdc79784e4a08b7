package com.ixvabex.app.feature.discovery

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Small state accessors and the report callback used by the profile card.

private fun readOffsetX(offsetXDelegate: MutableFloatState): Float = offsetXDelegate.floatValue

private fun writeOffsetX(
    offsetXDelegate: MutableFloatState,
    value: Float,
) {
    // Writing floatValue stores the primitive without boxing.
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

/**
 * Rotation is read-only here, with no matching writer, unlike the offsets and flags.
 */
private fun readRotation(rotationDelegate: State<Float>): Float = rotationDelegate.value

/**
 * Closes the report dialog and forwards the chosen reason and evidence to onReport, where evidence
 * may be null.
 */
private fun reportConfirmed(
    onReport: (reason: String, evidence: String?) -> Unit,
    reportDialogDelegate: MutableState<Boolean>,
    reason: String,
    evidence: String?,
) {
    // The dialog is closed before the callback runs, so it is dismissed even if onReport throws.
    writeReportDialog(reportDialogDelegate, false)
    onReport(reason, evidence)
}
