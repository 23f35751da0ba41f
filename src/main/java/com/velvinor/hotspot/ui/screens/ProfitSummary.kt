/*
 * Shows the platform profit totals as a run of composables placed straight into the caller's
 * layout. A large signed balance comes first, then labelled rows for total earnings and
 * withdrawals. Rows for the month and for cash on hand appear only when that data is present.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.data.model.PlatformProfit

@Composable
internal fun ProfitSummary(profit: PlatformProfit) {
    // ── الرقم الأعلى: المتبقي لك ────────────────────────────────
    Text("المتبقي لك", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
        fontSize = 13.sp, fontWeight = FontWeight.Bold)
    Text(
        adminMoney(profit.available),
        color = if ((profit.available.toDoubleOrNull() ?: 0.0) >= 0) AdminOk else adminBad,
        fontSize = 32.sp, fontWeight = FontWeight.Black,
    )
    Spacer(Modifier.height(8.dp))
    AccRow("إجمالي أرباح المنصة", adminMoney(profit.earned), "من أول يوم", false)
    AccDivider()
    AccRow("سحبته", adminMoney(profit.withdrawn),
        "${profit.withdrawals.count { it.cancelledAt == null }} سحب", false)
    // The divider sits inside each optional block, so when month or cashOnHand is null no divider
    // is left dangling.
    profit.month?.let {
        AccDivider()
        AccRow("ربح هذا الشهر", adminMoney(it.earned),
            "سحبت منه ${adminMoney(it.withdrawn)}", false)
    }
    // إن وُجد النقد في يد المالك — يظهر تلقائيًا
    profit.cashOnHand?.let { cash ->
        AccDivider()
        AccRow("النقد المفروض يكون عندك", adminMoney(cash),
            "يشمل أرصدة الزبائن وأصحاب الشبكات", false)
    }
}
