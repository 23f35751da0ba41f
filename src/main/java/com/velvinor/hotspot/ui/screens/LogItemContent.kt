/*
 * Draws the field log row at a lazy-list index. All rows share one expanded-id state, so at most
 * one row is open.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.velvinor.hotspot.diagnostics.FieldLogEntry

// Renders one log row.
class LogItemContent(
    private val items: List<FieldLogEntry>,
    private val expanded: MutableState<Long?>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val entry = items[index]
        // The toggle is remembered per entry, so the same row keeps one callback across
        // recompositions.
        val onToggle = remember(entry) { ToggleEntryExpanded(entry, expanded) }
        LogRow(
            entry,
            expanded.value == entry.id,
            onToggle,
        )
    }
}
