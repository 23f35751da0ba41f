/*
 * Wraps a weekday choice as a no-argument callback that passes its stored values to
 * OwnerStockReportSettings.saveReportWeekday when run.
 */
package com.velvinor.hotspot.ui.screens.owner

import androidx.compose.runtime.MutableState
import com.velvinor.hotspot.data.model.OwnerAlertSettings
import com.velvinor.hotspot.ui.AuthViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * The constructor values are fixed at creation, so every call reuses the same idx, settings and
 * state objects.
 */
class StockReportWeekdayClick(
    val idx: Int,
    val settings: OwnerAlertSettings,
    val scope: CoroutineScope,
    val settingsState: MutableState<*>,
    val viewModel: AuthViewModel
) : Function0<Any?> {

    /**
     * Returns whatever saveReportWeekday returns.
     */
    override fun invoke(): Any? {
        return OwnerStockReportSettings.saveReportWeekday(idx, settings, scope, settingsState, viewModel)
    }
}
