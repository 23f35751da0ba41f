/*
 * Renders the owner's stock report schedule controls and turns each tap into a save. `invoke`
 * shows a frequency selector, then a weekday row or month-day stepper depending on the current
 * frequency, then an hour row and a monthly summary toggle. Every control calls `saveOwnerAlerts`
 * with a one-key map naming the changed field, plus a copy of the `settings` snapshot with only
 * that field replaced. The companion's `saveReportWeekday` repeats the weekday save for callers
 * that hold a star-projected state.
 */
package com.velvinor.hotspot.ui.screens.owner

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.data.model.OwnerAlertSettings
import com.velvinor.hotspot.ui.AuthViewModel
import kotlinx.coroutines.CoroutineScope

// Card content for the owner's periodic report settings: frequency, day, hour and monthly summary.
internal class OwnerStockReportSettings(
    private val scope: CoroutineScope,
    private val viewModel: AuthViewModel,
    private val settings: OwnerAlertSettings,
    private val settingsState: MutableState<OwnerAlertSettings>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Text("كل كم يوصلك", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f), fontSize = 13.sp)
        Spacer(Modifier.height(8.dp))
        // `indexOfFirst` gives -1 when `stockReport` matches no key, so an unknown value
        // highlights the first option instead of none.
        val selectedFreq = FREQUENCIES.indexOfFirst { it.first == settings.stockReport }.coerceAtLeast(0)
        OSegmented(
            options = FREQUENCIES.map { it.second },
            selected = selectedFreq,
            onSelect = { idx -> val gap = FREQUENCIES[idx].first; saveOwnerAlerts(scope, settingsState, viewModel, mapOf("stock_report" to gap), settings.copy(stockReport = gap)) },
        )
        // Only "weekly" and "monthly" add a picker; any other value adds nothing here.
        when (settings.stockReport) {
            "weekly" -> {
                Spacer(Modifier.height(14.dp))
                Text("يوم التقرير", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f), fontSize = 13.sp)
                Spacer(Modifier.height(8.dp))
                Row(Modifier.Companion.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Companion.Top) {
                    // The stored weekday is the pill's position in `WEEKDAYS`, so reordering that
                    // list changes what saved values mean.
                    WEEKDAYS.forEachIndexed { i, d -> Pill(d, settings.reportWeekday == i, onClick = { saveOwnerAlerts(scope, settingsState, viewModel, mapOf("report_weekday" to i), settings.copy(reportWeekday = i)) }) }
                }
            }
            "monthly" -> {
                Spacer(Modifier.height(14.dp))
                Text("يوم الشهر", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f), fontSize = 13.sp)
                Spacer(Modifier.height(8.dp))
                val rmd = settings.reportMonthday
                Stepper(rmd, 1, 1, 28, "من الشهر", onChange = { nv -> saveOwnerAlerts(scope, settingsState, viewModel, mapOf("report_monthday" to nv), settings.copy(reportMonthday = nv)) })
            }
        }
        // The hour row stays visible with the report off if the monthly summary is on; it hides
        // only when both are off.
        if (settings.stockReport != "off" || settings.monthlySummary) {
            Spacer(Modifier.height(14.dp))
            Text("الساعة", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f), fontSize = 13.sp)
            Spacer(Modifier.height(8.dp))
            Row(Modifier.Companion.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Companion.Top) {
                // A `reportHour` outside this list, such as 11, leaves every pill unselected until
                // one is tapped.
                listOf(6, 7, 8, 9, 10, 12, 14, 17, 20, 22).forEach { h -> Pill(hourLabel(h), settings.reportHour == h, onClick = { saveOwnerAlerts(scope, settingsState, viewModel, mapOf("report_hour" to h), settings.copy(reportHour = h)) }) }
            }
        }
        Spacer(Modifier.height(14.dp))
        // The toggle's new value goes into both the save map and the copied settings.
        ToggleLine("الملخص الشهري", "أول كل شهر: مبيعات الشهر اللي راح، أرباحك، ومقارنة بالشهر قبله", settings.monthlySummary) { v -> saveOwnerAlerts(scope, settingsState, viewModel, mapOf("monthly_summary" to v), settings.copy(monthlySummary = v)) }
    }

    /**
     * The caller must pass a state that really holds `OwnerAlertSettings`, because the cast is not
     * checked at runtime.
     */
    companion object {
        /** A weekday pill's tap: the report goes out on the [idx]-th of [WEEKDAYS]. */
        @Suppress("UNCHECKED_CAST")
        fun saveReportWeekday(idx: Int, settings: OwnerAlertSettings, scope: CoroutineScope, settingsState: MutableState<*>, viewModel: AuthViewModel): Any? =
            saveOwnerAlerts(scope, settingsState as MutableState<OwnerAlertSettings>, viewModel, mapOf("report_weekday" to idx), settings.copy(reportWeekday = idx))
    }
}
