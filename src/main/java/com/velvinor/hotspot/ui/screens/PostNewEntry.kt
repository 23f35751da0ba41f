/*
 * Sends a reviewed accounting entry through the view model's repository and writes the outcome
 * into Compose state owned by the calling screen.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.runtime.MutableState

import com.velvinor.hotspot.data.model.AccEntry
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.toUserFacingError

// Posts the new entry; on success hands it to onPosted, on failure shows the
// error and leaves review mode. The busy flag is always cleared.
internal suspend fun postNewEntry(
    viewModel: AuthViewModel,
    amount: Double?,
    needsChannel: Boolean,
    userIdState: MutableState<String?>,
    kindState: MutableState<String>,
    reasonState: MutableState<String>,
    channelState: MutableState<String>,
    networkIdState: MutableState<String>,
    onPosted: (AccEntry) -> Unit,
    errorState: MutableState<String>,
    reviewingState: MutableState<Boolean>,
    busyState: MutableState<Boolean>,
) {
    val result = runCatching {
        // A null userId makes the `!!` throw inside runCatching, so it is reported like a failed
        // post, and a null amount is sent as 0.0; channel and networkId are sent under the same
        // conditions that show those rows in NewEntryRows.
        viewModel.platformAdminRepository.accountingPost(
            userId = userIdState.value!!,
            kind = kindState.value,
            amount = amount ?: 0.0,
            reason = reasonState.value.trim(),
            channel = if (needsChannel) channelState.value else null,
            networkId = if (kindState.value == "payout") networkIdState.value else null,
        )
    }
    if (result.isSuccess) {
        onPosted(result.getOrThrow())
    }
    // exceptionOrNull is null on success, so only one of the two branches runs.
    result.exceptionOrNull()?.let {
        errorState.value = it.toUserFacingError("تعذر تسجيل القيد.")
        reviewingState.value = false
    }
    busyState.value = false
}
