/*
 * Pairs a text label with an icon vector; equality compares both.
 */
package com.ixvabex.app.feature.shell

import androidx.compose.ui.graphics.vector.ImageVector

internal data class NavItem(val label: String, val icon: ImageVector)
