/*
 * Fills the bank card header column from top to bottom: a caption, then the balance with its unit
 * label, then the account chip and the amount left for today. The balance and the daily amount are
 * forced into left-to-right order, while the rest follows the screen's direction. The loaded
 * account is only read from accountState, never written.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.data.model.TransferLimits
import com.velvinor.hotspot.data.model.WalletAccount
import com.velvinor.hotspot.ui.AuthUiState

/** محتوى ترويسة بطاقة البنك: التسمية، الرصيد الكبير، رقم الحساب (من الحساب المحمّل
 *  أو من session.user.accountNo عند غيابه)، والمتاح اليوم إن توفرت الحدود. */
@Composable
internal fun ColumnScope.TransferHeaderContent(
    balance: Double?,
    state: AuthUiState,
    limits: TransferLimits?,
    accountState: MutableState<WalletAccount?>,
) {
    Spacer(Modifier.height(14.dp))
    Text("الرصيد المتاح", color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp)
    // Bottom alignment together with the label's 6dp bottom padding lines the small unit text up
    // with the foot of the 34sp number.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
        // يُعرض الرقم باتجاه LTR ليبقى ترتيب خاناته ثابتاً داخل الواجهة العربية.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            // The left-to-right override covers only the number, so in the right-to-left row the
            // unit label still sits after it.
            BalanceText(balance)
        }
        Spacer(Modifier.width(6.dp))
        Text(
            "ريال", fontSize = 15.sp, color = Color.White.copy(alpha = .8f),
            fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 6.dp),
        )
    }
    Spacer(Modifier.height(10.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Reading accountState.value here makes the chip recompose once the account loads.
        AccountChip(accountState.value?.accountNo ?: state.session?.user?.accountNo)
        // The weighted spacer takes all leftover width, pushing the daily amount to the row's far
        // end. When limits is null, the chip stands alone.
        Spacer(Modifier.weight(1f))
        // The left-to-right isolate and pop-isolate characters keep the amount's digits in order
        // inside the Arabic sentence.
        if (limits != null) Text(
            "المتاح اليوم \u2066${riyal(limits.remainingToday)}\u2069", fontSize = 12.sp,
            color = Color.White.copy(alpha = .75f),
        )
    }
}
