/*
 * Selects the payment method on the pager's settled page, unless a method with the same id is
 * already selected.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.pager.PagerState
import com.velvinor.hotspot.data.model.PaymentMethod
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel

internal fun syncSelectedPaymentMethod(
    eligibleMethods: List<PaymentMethod>,
    page: PagerState,
    state: AuthUiState,
    model: AuthViewModel
) {
    // getOrNull makes an out-of-range page, such as any page of an empty list, do nothing.
    eligibleMethods.getOrNull(page.settledPage)?.let { method ->
        if (method.id != state.selectedPaymentMethod?.id) {
            model.selectPaymentMethod(method)
        }
    }
}
