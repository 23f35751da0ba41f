package com.velvinor.hotspot.ui.screens

import com.velvinor.hotspot.ui.AuthViewModel

/**
 * Passes each amount string unchanged to AuthViewModel.setTopupAmount as a (String) -> Unit.
 */
class TopupAmountSetter(private val model: AuthViewModel) : (String) -> Unit {
    override fun invoke(amount: String) {
        model.setTopupAmount(amount)
    }
}
