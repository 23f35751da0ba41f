package com.velvinor.hotspot.ui.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.velvinor.hotspot.data.model.WalletTransferInfo

@Composable
internal fun ReverseTransferButton(
    transfer: WalletTransferInfo,
    reversingState: MutableState<WalletTransferInfo?>,
    selectedState: MutableState<WalletTransferInfo?>,
) {
    // A reversed transfer offers no reverse action; the click marks it for reversal and clears
    // selectedState at once.
    if (transfer.status != "reversed") {
        TextButton(onClick = {
            reversingState.value = transfer
            selectedState.value = null
        }) { ReverseTransferLabel() }
    }
}
