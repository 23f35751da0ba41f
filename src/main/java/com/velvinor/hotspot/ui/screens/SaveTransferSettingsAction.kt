package com.velvinor.hotspot.ui.screens

import androidx.compose.runtime.MutableState
import com.velvinor.hotspot.ui.AuthViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the screen's states, scope and view model so the action can be passed as a no-argument
 * callback; invoke forwards them in this fixed order.
 */
class SaveTransferSettingsAction(
    val minAmount: MutableState<*>,
    val dailyLimit: MutableState<*>,
    val dailyCount: MutableState<*>,
    val newLimit: MutableState<*>,
    val newDays: MutableState<*>,
    val feeFixed: MutableState<*>,
    val feePct: MutableState<*>,
    val scope: CoroutineScope,
    val viewModel: AuthViewModel,
    val settings: MutableState<*>
) : () -> Unit {
    override fun invoke() {
        adminTransfersScreenAction(this.minAmount, this.dailyLimit, this.dailyCount, this.newLimit, this.newDays, this.feeFixed, this.feePct, this.scope, this.viewModel, this.settings)
    }
}
