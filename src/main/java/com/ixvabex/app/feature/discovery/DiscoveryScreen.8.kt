package com.ixvabex.app.feature.discovery

import androidx.compose.runtime.MutableState

// Reads and writes the evidence-details text used by the report dialog.
private var MutableState<String>.evidenceDetails: String
    get() = this.value
    set(value) { this.value = value }
