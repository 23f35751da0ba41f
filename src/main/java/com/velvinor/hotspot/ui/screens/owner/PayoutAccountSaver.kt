/*
 * Saves the payout account through viewModel.account and, on success, moves to the Mikrotik intro.
 * On failure it writes an ApiException message, or a fixed retry text, into the caller's
 * errorState.
 */
package com.velvinor.hotspot.ui.screens.owner

import androidx.compose.runtime.MutableState
import com.velvinor.hotspot.data.network.ApiException
import com.velvinor.hotspot.ui.AuthViewModel

/**
 * حفظ حساب التحويل، وبعد النجاح ينتقل المالك لخطوة التوصيل بالميكروتيك.
 */
internal class PayoutAccountSaver(
    private val viewModel: AuthViewModel, private val bank: String, private val number: String,
    private val name: String, private val errorState: MutableState<String>, private val busyState: MutableState<Boolean>
) {
    suspend fun save() {
        runCatching { viewModel.account.setPayoutAccount(bank, number, name) }
            .onSuccess { viewModel.openMikrotikIntro() }
            .onFailure { errorState.value = (it as? ApiException)?.message ?: "تعذر الحفظ. حاول مرة ثانية." }
        // This line runs after either outcome, but errorState is never cleared on success.
        busyState.value = false
    }
}
