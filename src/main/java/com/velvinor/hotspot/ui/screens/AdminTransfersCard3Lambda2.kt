package com.velvinor.hotspot.ui.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.velvinor.hotspot.data.model.WalletTransferInfo

@Composable
internal fun AdminTransfersCard3Lambda2(
    transfer: WalletTransferInfo,
    reverseState: MutableState<WalletTransferInfo?>,
    openState: MutableState<WalletTransferInfo?>,
) {
    // A reversed transfer offers no reverse action; the click marks it for reversal and clears
    // openState at once.
    if (transfer.status != "reversed") {
        TextButton(onClick = {
            reverseState.value = transfer
            openState.value = null
        }) { AdminTransfersLambda4() }
    }
}
