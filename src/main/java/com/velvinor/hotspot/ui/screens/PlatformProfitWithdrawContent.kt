/*
 * Renders a withdraw-from-platform-profit form and submits it through the repository. Every field
 * lives in a MutableState owned by the caller, so values survive recomposition and are shared with
 * the submit block. Pressing the primary button sets busy and launches a coroutine in the caller's
 * scope. On success it closes the sheet, shows a snack and refetches profit. On error it stores
 * the message, which the form then displays, and busy is cleared after either outcome.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velvinor.hotspot.data.NetworkResult
import com.velvinor.hotspot.data.PlatformAdminRepository
import com.velvinor.hotspot.data.model.PlatformProfit
import com.velvinor.hotspot.ui.AuthViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** محتوى ورقة السحب من أرباح المنصة: المبلغ، القناة، الملاحظة، وزر التسجيل. */
@Composable
@Suppress("FunctionNaming")
internal fun PlatformProfitWithdrawContent(
    profit: PlatformProfit?, brand: Color, value: Double?, available: Double, scope: CoroutineScope,
    repo: PlatformAdminRepository, viewModel: AuthViewModel, amountState: MutableState<String>,
    channelState: MutableState<String>, noteState: MutableState<String>, failureState: MutableState<String?>,
    busyState: MutableState<Boolean>, dataState: MutableState<PlatformProfit?>,
    withdrawingState: MutableState<Boolean>,
) {
    Text("سحب من الأرباح", fontSize = 20.sp, fontWeight = FontWeight.Black)
    Spacer(Modifier.height(4.dp))
    Text(
        "المتاح: " + adminMoney(profit?.available),
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f),
        fontSize = 13.sp
    )
    Spacer(Modifier.height(14.dp))
    FieldLabel("المبلغ")
    AccInput(amountState.value, "0", brand, KeyboardType.Decimal) { typed ->
        // أرقام ونقطة عشرية فقط
        amountState.value = typed.filter { it.isDigit() || it == '.' }
    }
    Spacer(Modifier.height(8.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The "All" chip is selected only when the parsed amount equals the available balance
        // exactly and that balance is positive. Tapping it writes the plain form of the balance
        // into the amount text, while the caller is expected to derive value from that text.
        AccChip("الكل", value == available && available > 0.0, brand) {
            amountState.value = adminPlain(available)
        }
    }
    Spacer(Modifier.height(12.dp))
    FieldLabel("استلمته عن طريق")
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        for (channel in CHANNELS) {
            AccChip(channel, channelState.value == channel, brand) { channelState.value = channel }
        }
    }
    Spacer(Modifier.height(12.dp))
    FieldLabel("ملاحظة (اختياري)")
    AccInput(noteState.value, "مثلاً: مصاريف الشهر", brand, singleLine = false) {
        // Notes longer than 280 characters, for example from a paste, are cut to the first 280.
        noteState.value = it.take(280)
    }
    // The 0.001 tolerance absorbs floating-point error. With 100.0 available, 100.0005 shows no
    // warning, while 100.002 does.
    if (value != null && value > available + 0.001) {
        Spacer(Modifier.height(10.dp))
        AccNote("أكثر من المتاح.", adminBad)
    }
    failureState.value?.let {
        Spacer(Modifier.height(10.dp))
        AccNote(it, adminBad)
    }
    Spacer(Modifier.height(14.dp))
    // The button is enabled only for a positive amount within the same tolerance used by the
    // warning, and never while busy, so a second tap cannot start a duplicate withdrawal.
    AccPrimaryButton(
        if (busyState.value) "جاري…" else "تسجيل السحب", null, brand,
        !busyState.value && value != null && value > 0.0 && value <= available + 0.001
    ) {
        // Busy is set before launching, so the button disables on this same click. Only the submit
        // block resets it.
        busyState.value = true
        scope.launch {
            // The builder returns a suspend lambda that is invoked at once, and it captures value
            // as it was at click time.
            platformWithdrawBlock(
                repo, value, channelState, noteState, viewModel, dataState,
                withdrawingState, busyState, failureState
            )()
        }
    }
    Spacer(Modifier.height(10.dp))
    // Cancel only hides the sheet and leaves the amount, channel and note states as typed.
    AccGhostButton("إلغاء") { withdrawingState.value = false }
}

/** تسجيل السحب من أرباح المنصة ثم تحديث البيانات أو عرض الخطأ. */
private fun platformWithdrawBlock(
    repo: PlatformAdminRepository, value: Double?, channelState: MutableState<String>,
    noteState: MutableState<String>, model: AuthViewModel, dataState: MutableState<PlatformProfit?>,
    withdrawingState: MutableState<Boolean>, busyState: MutableState<Boolean>,
    failureState: MutableState<String?>,
): suspend () -> Unit = {
    val amount = value ?: 0.0
    when (val result = repo.withdrawProfit(amount, channel = channelState.value, note = noteState.value.ifBlank { null })) {
        is NetworkResult.Success -> {
            // A non-blank server message wins. Otherwise the amount is formatted through
            // adminPlain and then adminMoney.
            val message = result.data.message?.takeIf { it.isNotBlank() } ?: "تم سحب ${adminMoney(adminPlain(amount))} ل.س من أرباح المنصة."
            model.showSnack(message); withdrawingState.value = false; failureState.value = null
            // If the refetch fails, the previous profit data is kept rather than cleared.
            dataState.value = repo.getProfit().let { if (it is NetworkResult.Success) it.data else dataState.value }
        }
        is NetworkResult.Error -> failureState.value = result.message
    }
    busyState.value = false
}
