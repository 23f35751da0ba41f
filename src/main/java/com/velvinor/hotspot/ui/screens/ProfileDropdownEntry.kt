/*
 * Draws one profile-picker row, marking the selected profile by colour and weight.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/** The picker row — the selected profile reads bold + coloured. */
@Composable
private fun ProfileDropdownEntry(name: String, selected: String, scheme: ColorScheme) {
    // Selection is plain string equality, so two profiles with the same name would both render as
    // selected.
    Text(
        name,
        color = if (name == selected) scheme.primary else scheme.onSurface,
        fontWeight = if (name == selected) FontWeight.Bold else FontWeight.Normal,
    )
}
