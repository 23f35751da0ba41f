/*
 * Draws the statement-request form inside the caller's Column: a horizontally scrolling row of
 * period chips, two date boxes and an issue button. It keeps no state of its own. Every choice is
 * written into MutableState holders that the caller owns, so the caller sees each change and this
 * form recomposes from those holders. The date boxes show their dates through the supplied
 * formatter.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.data.model.WalletStatement
import java.time.LocalDate
import java.time.format.DateTimeFormatter

@Composable
fun ColumnScope.BankSheetContent(
    today: LocalDate,
    periodState: MutableState<Period>,
    fromDate: MutableState<LocalDate>,
    toDate: MutableState<LocalDate>,
    picking: MutableState<String?>,
    result: MutableState<WalletStatement?>,
    formatter: DateTimeFormatter,
    askPin: MutableState<Boolean>,
) {
    BankLabel("فترة الكشف")
    Spacer(Modifier.height(10.dp))
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Each Period entry gets one chip. The chip equal to periodState.value is filled violet
        // with white text, and the others get a violet tint at 10% alpha.
        Period.entries.forEach { period ->
            val selected = period == periodState.value
            Text(
                period.label,
                Modifier
                    .clip(RoundedCornerShape(50))
                    .background(if (selected) bankViolet else bankViolet.copy(alpha = .1f))
                    .clickable { choosePeriod(today, periodState, fromDate, toDate, picking, result, period) }
                    .padding(horizontal = 14.dp, vertical = 9.dp),
                color = if (selected) Color.White else bankViolet,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
    Spacer(Modifier.height(12.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Tapping a box only records "from" or "to" in picking, so any code that reads picking
        // must compare it against these exact strings.
        DateBox("من", fromDate.value.format(formatter), Modifier.weight(1f)) { picking.value = "from" }
        DateBox("إلى", toDate.value.format(formatter), Modifier.weight(1f)) { picking.value = "to" }
    }
    Spacer(Modifier.height(18.dp))
    // No statement is requested here; the button only sets askPin to true.
    PremiumActionButton("إصدار الكشف", false) { askPin.value = true }
}
