package com.velvinor.hotspot.ui.screens.owner

import androidx.compose.runtime.MutableState
import com.velvinor.hotspot.data.model.PayoutAccount
import com.velvinor.hotspot.data.network.ApiException
import com.velvinor.hotspot.ui.AuthViewModel

/**
 * Save the account. On success reflects the saved account; on failure shows the
 * API error message, or a generic one. Always clears the busy flag.
 */
suspend fun savePayoutAccount(
    viewModel: AuthViewModel,
    bank: String,
    number: String,
    name: String,
    current: MutableState<PayoutAccount?>,
    saved: MutableState<Boolean>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) = runCatching { viewModel.account.setPayoutAccount(bank, number, name) }
    .onSuccess { account ->
        current.value = account
        // This function only ever sets this flag to true and never clears error, so both keep
        // values from earlier calls until the caller resets them.
        saved.value = true
    }
    .onFailure { e ->
        error.value = (e as? ApiException)?.message ?: "تعذر الحفظ. حاول مرة ثانية."
    }
    .also { busy.value = false }
