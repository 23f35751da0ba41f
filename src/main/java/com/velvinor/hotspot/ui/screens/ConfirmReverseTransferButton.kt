package com.velvinor.hotspot.ui.screens

import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.velvinor.hotspot.data.model.WalletTransferInfo
import com.velvinor.hotspot.ui.AuthViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ConfirmReverseTransferButton(
    scope: CoroutineScope,
    viewModel: AuthViewModel,
    transfer: WalletTransferInfo,
    reasonState: MutableState<String>,
    reversingState: MutableState<WalletTransferInfo?>,
    reloadState: MutableState<Int>,
) {
    // A reversal needs a reason of at least three characters
    val enabled = reasonState.value.trim().length >= 3
    // Stays disabled for a padded short reason, e.g. "  ab " trims to 2 characters.
    Button(
        onClick = {
            scope.launch {
                // The trimmed text is sent, matching what passed the check; on success the prompt
                // closes and reloadState is incremented, while any thrown failure is shown as a
                // message.
                runCatching { viewModel.account.adminReverseTransfer(transfer.id, reasonState.value.trim()) }
                    .onSuccess { viewModel.showSuccess("تم عكس التحويل."); reversingState.value = null; reloadState.value = reloadState.value + 1 }
                    .onFailure { viewModel.showError(it.msg("تعذر عكس التحويل.")) }
            }
        },
        enabled = enabled,
    ) { ConfirmReverseTransferLabel() }
}
