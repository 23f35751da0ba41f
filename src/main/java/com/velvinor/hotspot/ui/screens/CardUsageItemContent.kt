/*
 * Renders one card usage row: it picks the summary at the given index, draws its tile with an open
 * callback, then adds a 10 dp gap below.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.velvinor.hotspot.data.model.CardUsageSummary

// Content of one entry in the card usage list: the tile followed by a spacer.
private class CardUsageItemContent(
    private val items: List<CardUsageSummary>,
    private val muted: Color,
    private val text: Color,
    private val onOpen: (CardUsageSummary) -> Unit
) {
    /**
     * The index must lie within items, or the lookup throws IndexOutOfBoundsException.
     */
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val summary = items[index]
        // Remembered so the same lambda is reused across recompositions until onOpen or summary
        // changes.
        val openAction = remember(onOpen, summary) { { onOpen(summary) } }
        CardUsageCardTile(summary, muted, text, openAction)
        Spacer(Modifier.height(10.dp))
    }
}
