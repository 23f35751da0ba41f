package com.velvinor.hotspot.ui.screens

import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.velvinor.hotspot.data.model.WalletTransferInfo
import com.velvinor.hotspot.ui.AuthViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun AdminTransfersCard4Lambda2(
    scope: CoroutineScope,
    model: AuthViewModel,
    info: WalletTransferInfo,
    reason: MutableState<String>,
    reverse: MutableState<WalletTransferInfo?>,
    reload: MutableState<Int>,
) {
    // A reversal needs a reason of at least three characters
    val enabled = reason.value.trim().length >= 3
    // Stays disabled for a padded short reason, e.g. "  ab " trims to 2 characters.
    Button(
        onClick = {
            scope.launch {
                // The trimmed text is sent, matching what passed the check; on success the prompt
                // closes and reload is incremented, while any thrown failure is shown as a
                // message.
                runCatching { model.account.adminReverseTransfer(info.id, reason.value.trim()) }
                    .onSuccess { model.showSuccess("تم عكس التحويل."); reverse.value = null; reload.value = reload.value + 1 }
                    .onFailure { model.showError(it.msg("تعذر عكس التحويل.")) }
            }
        },
        enabled = enabled,
    ) { AdminTransfersLambda6() }
}
