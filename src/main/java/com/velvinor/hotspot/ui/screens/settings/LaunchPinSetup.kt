package com.velvinor.hotspot.ui.screens.settings

import com.velvinor.hotspot.security.PaymentAuth
import com.velvinor.hotspot.ui.AuthViewModel

/**
 * After a PIN is created at a payment, which makes the PIN this account's payment check: the
 * server's copy of that choice follows the one AppSettings keeps.
 */
internal suspend fun launchPinSetup(viewModel: AuthViewModel) {
    viewModel.account.setPaymentAuth(PaymentAuth.Pin.key)
}
