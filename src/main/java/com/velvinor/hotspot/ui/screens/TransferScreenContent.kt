/*
 * Lays out the transfer screen as one scrolling column: a header that shows balance, state, limits
 * and the selected account, then a sheet that holds the transfer form. The caller owns all
 * editable state and passes it in as MutableState, so values written inside the sheet content are
 * read by the header and by the caller on the next recomposition. Apart from the two header
 * callbacks, this function only passes values through and adds no logic of its own.
 */
package com.velvinor.hotspot.ui.screens

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.velvinor.hotspot.data.model.TransferLimits
import com.velvinor.hotspot.data.model.TransferQuote
import com.velvinor.hotspot.data.model.WalletAccount
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun TransferScreenContent(
    model: AuthViewModel,
    intro: MutableState<Boolean>,
    balance: Double?,
    state: AuthUiState,
    limits: TransferLimits,
    account: MutableState<WalletAccount?>,
    step: Int,
    shake: Animatable<Float, AnimationVector1D>,
    verified: Boolean,
    accountError: MutableState<String?>,
    scope: CoroutineScope,
    accountFocus: FocusRequester,
    accountNo: MutableState<String>,
    busy: MutableState<Boolean>,
    verifiedFor: MutableState<String?>,
    context: Context,
    amountValue: Long,
    amountError: MutableState<String?>,
    amountFocus: FocusRequester,
    amount: MutableState<String>,
    muted: Color,
    note: MutableState<String>,
    needPin: MutableState<Boolean>,
    quote: MutableState<TransferQuote?>,
    pressKey: MutableState<String?>
) {
    // الصفحة بأسرها تتمرّر معاً (الشريط + الشريحة) وترتفع فوق لوحة المفاتيح
    Column(
        modifier = Modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The first lambda calls openWallet on the view model, and the second sets intro to true,
        // which the caller can read because it owns that state.
        BankHeader(
            "تحويل إلى حساب", { model.openWallet() }, { intro.value = true }
        ) {
            TransferHeaderContent(balance, state, limits, account)
        }
        BankSheet {
            // The arguments are positional, so their order must match TransferSheetContent's
            // parameters; balance comes after context here, unlike in this function's own
            // parameter list.
            TransferSheetContent(
                limits, step, shake, verified, accountError, scope, model,
                accountFocus, accountNo, busy, verifiedFor, context, balance,
                amountValue, amountError, amountFocus, amount, muted, note,
                needPin, quote, pressKey
            )
        }
        // Leaves 30 dp of empty space below the sheet at the bottom of the scrolled content.
        Spacer(Modifier.height(30.dp))
    }
}
