package com.velvinor.hotspot.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Review rows shown before a new entry is posted: kind, person, the network
 * on payouts, the amount, the channel when one is needed, and the reason,
 * with dividers between them.
 */
internal class NewEntryRows(
    private val credit: Boolean,
    private val needsChannel: Boolean,
    private val kindState: MutableState<String>,
    private val userLabelState: MutableState<String?>,
    private val networkNameState: MutableState<String?>,
    private val amountState: MutableState<String>,
    private val channelState: MutableState<String>,
    private val reasonState: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val kind = kindState.value
        // first throws if kind matches no KINDS entry.
        AccRow("النوع", KINDS.first { it.first == kind }.second)
        AccDivider()
        AccRow("الشخص", userLabelState.value ?: "—")
        val network = networkNameState.value
        // The network row appears only for payouts that have a network selected, matching when
        // postNewEntry sends networkId.
        if (network != null && kindState.value == "payout") {
            AccDivider()
            AccRow("الشبكة", network)
        }
        AccDivider()
        // The label follows credit. The amount is formatted from the raw typed text.
        AccRow(
            if (credit) "يضاف لمحفظته" else "يخصم من محفظته",
            adminMoney(amountState.value),
            primary = true
        )
        if (needsChannel) {
            AccDivider()
            AccRow("طريقة الصرف", channelState.value)
        }
        AccDivider()
        // Trimmed the same way as the reason that gets posted.
        AccRow("السبب", reasonState.value.trim())
    }
}
