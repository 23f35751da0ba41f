/*
 * Shows the usage overview hero as a full-width IshaarCard containing OverviewTabContent. It
 * passes the view model, the chosen card, the usage state and the range-picker flag through
 * unchanged, and rebuilds the muted colour from its packed Long.
 */
package com.velvinor.hotspot.ui.screens.usage

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.velvinor.hotspot.ui.components.IshaarCard
import com.velvinor.hotspot.usage.UsageCardChoice
import com.velvinor.hotspot.usage.UsageMonitorViewModel
import com.velvinor.hotspot.usage.UsageUiState

@Composable
fun LazyItemScope.OverviewHeroItem(
    monitor: UsageMonitorViewModel,
    muted: Long,
    chosenCard: UsageCardChoice?,
    usage: State<UsageUiState>,
    pickingRange: MutableState<Boolean>,
) {
    // fillMaxWidth stretches the card across the lazy item's width, and the corner radius and
    // padding are fixed here rather than passed in.
    IshaarCard(modifier = Modifier.fillMaxWidth(), radius = 26.dp, contentPadding = 18.dp) {
        // Passes the State holders rather than their values, so OverviewTabContent does the
        // reading. muted comes packed as the colour's Long value.
        OverviewTabContent(monitor, Color(muted.toULong()), chosenCard, usage, pickingRange)
    }
}
