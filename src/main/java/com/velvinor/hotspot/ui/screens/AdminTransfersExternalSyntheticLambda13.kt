package com.velvinor.hotspot.ui.screens

import androidx.compose.runtime.MutableState
import com.velvinor.hotspot.ui.AuthViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the screen's states, scope and view model so the action can be passed as a no-argument
 * callback; invoke forwards them in this fixed order.
 */
class AdminTransfersExternalSyntheticLambda13(
    val state0: MutableState<*>,
    val state1: MutableState<*>,
    val state2: MutableState<*>,
    val state3: MutableState<*>,
    val state4: MutableState<*>,
    val state5: MutableState<*>,
    val state6: MutableState<*>,
    val scope: CoroutineScope,
    val viewModel: AuthViewModel,
    val state7: MutableState<*>
) : () -> Unit {
    override fun invoke() {
        adminTransfersScreenAction(this.state0, this.state1, this.state2, this.state3, this.state4, this.state5, this.state6, this.scope, this.viewModel, this.state7)
    }
}
