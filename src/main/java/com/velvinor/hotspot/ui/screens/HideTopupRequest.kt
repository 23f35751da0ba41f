package com.velvinor.hotspot.ui.screens

import androidx.compose.runtime.MutableState
import com.velvinor.hotspot.data.model.WalletTopupRequest
import com.velvinor.hotspot.ui.AuthViewModel

// Hides the current top-up request, then notifies the caller and closes the
// sheet; on failure an error message is shown instead.
private suspend fun hideTopupRequest(
    model: AuthViewModel,
    state: MutableState<WalletTopupRequest>,
    onChanged: () -> Unit,
    onClose: () -> Unit,
    message: MutableState<Pair<String, Boolean>?>,
) {
    // runCatching also catches CancellationException, so a cancelled call lands in onFailure and
    // sets the message too.
    runCatching { model.wallet.hideTopupRequest(state.value.id) }
        .onSuccess {
            // onChanged runs before onClose; neither runs if hiding fails.
            onChanged()
            onClose()
        }
        .onFailure {
            message.value = "تعذر الحذف." to true
        }
}
