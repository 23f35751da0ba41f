/*
 * Shows the firewall status card and a row of three global actions, but only while the soft
 * keyboard is hidden. It reads current flags from the `usage` state and sends changes to
 * `monitor`. Turning the firewall on goes through `turnOn`, which is also given `explaining`,
 * while turning it off calls `monitor.setFirewallEnabled(false)` directly. The block-all action
 * only raises `confirmingBlockAll`. Allow-all and the system-apps toggle call the monitor
 * immediately.
 */
package com.velvinor.hotspot.ui.screens.usage

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Android
import androidx.compose.material.icons.rounded.Block
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velvinor.hotspot.usage.UsageMonitorViewModel
import com.velvinor.hotspot.usage.UsageUiState

/** Hide-on-keyboard firewall status + global actions, as a lazy-list item. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun LazyItemScope.FirewallStatusItem(
    blockedCount: Int,
    allowedCount: Int,
    hiddenBlocked: Int,
    context: Context,
    monitor: UsageMonitorViewModel,
    usage: State<UsageUiState>,
    explaining: MutableState<Boolean>,
    confirmingBlockAll: MutableState<Boolean>,
) {
    // While the keyboard is up this item emits nothing, so typing in the search field leaves more
    // room for the list.
    if (!WindowInsets.isImeVisible) {
            // Reading `usage.value` here subscribes this item to state changes, so the card
            // recomposes when `firewallEnabled` flips.
            val fw = usage.value.firewallEnabled
            // Keyed on `context` and `monitor`, so `FirewallStatusCard` gets the same callback
            // instance across recompositions unless one of those changes.
            val onFwToggle = remember(context, monitor) {
                { on: Boolean -> if (on) turnOn(context, monitor, explaining) else monitor.setFirewallEnabled(false) }
            }
            FirewallStatusCard(fw, blockedCount, allowedCount, hiddenBlocked, onFwToggle)
            Spacer(Modifier.height(12.dp))
            // One row of 3 global one-tap actions, each taking an equal share of the width.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Does not block anything itself: it only sets `confirmingBlockAll`, leaving the
                // actual `setAllBlocked` call to whatever observes that flag.
                FirewallAction(
                    label = "حظر الكل", icon = Icons.Rounded.Block, tint = BlockRed,
                    modifier = Modifier.weight(1f),
                    onClick = remember { { confirmingBlockAll.value = true } },
                )
                // Unlike block-all, this unblocks every app in one tap with no confirmation step.
                FirewallAction(
                    label = "السماح للكل", icon = Icons.Rounded.CheckCircle, tint = AllowGreen,
                    modifier = Modifier.weight(1f),
                    onClick = remember(monitor) { { monitor.setAllBlocked(false) } },
                )
                // Each action uses `weight(1f)`, so the width left after the two 8dp gaps is split
                // into three equal parts, regardless of label length.
                FirewallAction(
                    label = if (usage.value.showSystem) "إخفاء النظام" else "تطبيقات النظام",
                    icon = Icons.Rounded.Android,
                    tint = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.weight(1f),
                    // read usage.value.* INSIDE the click lambda so the toggle is dynamic.
                    onClick = remember(monitor, usage) { { monitor.setShowSystem(!usage.value.showSystem) } },
                )
            }
    }
}
