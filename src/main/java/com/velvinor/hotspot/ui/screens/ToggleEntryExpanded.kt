/*
 * Each instance writes to a shared MutableState, so opening one entry closes any other.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.runtime.MutableState

import com.velvinor.hotspot.diagnostics.FieldLogEntry

/** Toggles whether one log entry shows its details. */
class ToggleEntryExpanded(
    private val entry: FieldLogEntry,
    private val expanded: MutableState<Long?>,
) : () -> Unit {
    /**
     * If entry 5 is open and entry 7 is tapped, the id becomes 7. Tapping 7 again sets it to null.
     */
    override fun invoke() {
        val current = expanded.value
        expanded.value =
            if (current == null || current != entry.id) entry.id else null
    }
}
