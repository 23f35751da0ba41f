/*
 * Reads the router's online status through the account, stores it in live, then clears checking
 * and calls onChanged; if the status call throws, live becomes false.
 */
package com.velvinor.hotspot.ui.screens.owner

import androidx.compose.runtime.MutableState
import com.velvinor.hotspot.ui.AuthViewModel

private suspend fun checkRouterCardStatus(viewModel: AuthViewModel, live: MutableState<Boolean>, checking: MutableState<Boolean>, onChanged: () -> Unit) {
    val result = runCatching {
        viewModel.account.routerStatus().online
    }
    // A failed status check counts as offline
    live.value = result.getOrNull() ?: false
    // checking is cleared only after live holds the new value.
    checking.value = false
    onChanged()
}
