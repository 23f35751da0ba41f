/*
 * Shows the payment method at this pager index as a card, marked selected while its page is
 * current.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.velvinor.hotspot.data.model.PaymentMethod
import com.velvinor.hotspot.ui.AuthUiState

@Composable
internal fun PagerScope.PaymentMethodPage(
    methods: List<PaymentMethod>, state: AuthUiState,
    pager: PagerState, brand: Color, muted: Color, page: Int
) {
    // Page count must not exceed the size of methods, or this index throws.
    val method = methods[page]
    PaymentMethodCard(method, state.methodLogos[method.id], page == pager.currentPage, brand, muted) {}
}
