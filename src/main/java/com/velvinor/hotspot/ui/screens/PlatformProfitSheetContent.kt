/*
 * Renders the platform-profit sheet from states the caller owns. While the profit snapshot is
 * null, it shows either the error text or a loading indicator and stops there. Once the snapshot
 * arrives, it shows a summary card, a withdraw button and the withdrawal list. The button and the
 * list only write to withdrawingState and cancellingState, so the caller must watch those states
 * to open the withdraw form or the cancel flow.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velvinor.hotspot.data.model.PlatformProfit
import com.velvinor.hotspot.data.model.PlatformWithdrawal

/**
 * محتوى ورقة «أرباح المنصة»: التفاصيل وزر السحب وقائمة السحوبات، مع
 * تعطيل «سحب» عند الرصيد صفر.
 */
@Composable
internal fun PlatformProfitSheetContent(
    brand: Color,
    profitState: MutableState<PlatformProfit?>,
    errorState: MutableState<String?>,
    withdrawingState: MutableState<Boolean>,
    cancellingState: MutableState<PlatformWithdrawal?>,
) {
    Text(
        "أرباح المنصة",
        fontSize = 22.sp,
        fontWeight = FontWeight.Black,
    )
    Spacer(Modifier.height(12.dp))

    val snapshot = profitState.value
    if (snapshot == null) {
        // لسّه ما وصل الرد: إما خطأ أو تحميل أولي
        val err = errorState.value
        // Error wins over loading, and the early return keeps the rest of the sheet from rendering
        // without data.
        if (err != null) AccNote(err, adminBad) else AccLoading()
        return
    }

    AccCard {
        ProfitSummary(snapshot)
    }
    Spacer(Modifier.height(14.dp))

    // تعطيل السحب عند الرصيد صفر.
    val canWithdraw = snapshot.available.toDoubleOrNull()?.let { it > 0.0 } == true
    AccPrimaryButton(
        label = "سحب من الأرباح",
        onClick = { withdrawingState.value = true },
        enabled = canWithdraw,
        brand = brand,
    )

    // قائمة السحوبات.
    Spacer(Modifier.height(20.dp))
    Text(
        "السحوبات",
        fontSize = 16.sp,
        fontWeight = FontWeight.ExtraBold,
    )
    Spacer(Modifier.height(8.dp))
    if (snapshot.withdrawals.isEmpty()) {
        AccNote("ما سحبت شي للحين.")
    } else {
        AccCard {
            WithdrawalList(snapshot, cancellingState)
        }
        Spacer(Modifier.height(6.dp))
        AccNote("اضغط على أي سحب لإلغائه إذا سجلته بالغلط.")
    }
}
