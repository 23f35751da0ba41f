/*
 * Captures loading, dashboard and failure states with the view model and badge callback, so
 * adminHomeLoad can run as a suspending coroutine block.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.runtime.MutableState
import com.velvinor.hotspot.data.model.AdminDashboard
import com.velvinor.hotspot.ui.AuthViewModel
import kotlinx.coroutines.CoroutineScope

private class AdminHomeLoadEffectBlock(
    private val loading: MutableState<Boolean>,
    private val viewModel: AuthViewModel,
    private val onBadge: (Int) -> Unit,
   private val dashboard: MutableState<AdminDashboard?>,
   private val failed: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The CoroutineScope parameter is ignored; the load runs in whatever coroutine invokes this
     * block.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        adminHomeLoad(
            loading,
            viewModel,
            onBadge,
            dashboard,
            failed,
        )
    }
}
