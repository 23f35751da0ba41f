/*
 * Renders the owner's payout-account screen shown inside a dialog, and saves edits through
 * AuthViewModel. All screen state is held in MutableState objects owned by the caller and is read
 * and written here through property delegation. PayoutAccountForm collects bank, number and name
 * and passes them to the save lambda. That lambda either saves at once or, when an account is
 * already set, first runs the save through guardPayment. PaymentGateHost is composed after the
 * column with the same view model.
 */
package com.velvinor.hotspot.ui.screens.owner

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountBalance
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.data.model.PayoutAccount
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.screens.settings.PaymentGateHost
import com.velvinor.hotspot.ui.screens.settings.guardPayment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Payout account: the destination for the platform's monthly payouts to the owner.
@Composable
internal fun PayoutAccountDialogContent(
    viewModel: AuthViewModel,
    scope: CoroutineScope,
    context: Context,
    onClose: () -> Unit,
    currentState: MutableState<PayoutAccount?>,
    loadedState: MutableState<Boolean>,
    savedState: MutableState<Boolean>,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
) {
        // Delegated vars write straight back into the caller's holders. loaded is read-only here,
        // so whoever owns loadedState must set it, or the spinner never goes away.
        var current by currentState
        val loaded by loadedState
        var savedOk by savedState
        var busy by busyState
        var pError by errorState

        // The save lambda is remembered and rebuilt only when scope, viewModel or context change.
        // Because it reads current through the delegate at call time, it still sees the latest
        // saved account.
        val save: (String, String, String) -> Unit = remember(scope, viewModel, context) {
            { bank: String, number: String, name: String ->
                val doSave: () -> Unit = {
                    busy = true
                    pError = null
                    scope.launch {
                        // This suspending call runs inside scope.launch. Its result exposes
                        // isSuccessful, data and error.
                        val r = viewModel.updatePayoutAccount(bank, number, name)
                        if (r.isSuccessful) {
                            // Storing the returned account as current also switches the
                            // description text, and routes every later save through the
                            // confirmation path.
                            current = r.data
                            savedOk = true
                        } else {
                            // On failure savedOk is left untouched, so a banner from an earlier
                            // successful save can stay visible beside the new error.
                            pError = r.error
                        }
                        // busy is cleared on both the success and the error path once the call
                        // returns.
                        busy = false
                    }
                }
                // Changing an existing payout account needs confirmation first.
                if (current?.isSet == true) {
                    // Confirmation runs only when isSet is true; a null current or an unset
                    // account saves directly. The detail line joins bank and number with a middle
                    // dot, and errors from the guard land in pError.
                    guardPayment(
                        context,
                        onError = { pError = it },
                        title = "تأكيد تغيير حساب الأرباح",
                        detail = "$bank · $number",
                        action = { doSave() },
                    )
                } else doSave()
            }
        }

        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp).padding(top = 24.dp, bottom = 30.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // The back button only calls onClose; it does not reset any of the passed-in
                // state.
                TextButton(onClick = onClose) { Text("‹  رجوع", color = OGoldLight, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold) }
            }
            Box(
                Modifier
                    .size(62.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(MaterialTheme.colorScheme.primary),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Rounded.AccountBalance, null, Modifier.size(32.dp), tint = Color.White) }
            Spacer(Modifier.height(14.dp))
            Text("حساب استلام الأرباح", fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.height(6.dp))
            // The description text changes depending on whether an account is already set,
            // matching the save path chosen above.
            Text(
                if (current?.isSet == true) "هذا الحساب اللي تنحول عليه أرباحك آخر الشهر. تغييره يحتاج تأكيد."
                else "حدد الحساب اللي تبي تنحول عليه أرباحك آخر الشهر.",
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.62f), fontSize = 14.sp, lineHeight = 22.sp,
            )
            Spacer(Modifier.height(20.dp))
            // Until loaded becomes true, a centered spinner replaces both the banner and the form.
            if (!loaded) {
                CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
            } else {
                // Once savedOk turns true it stays true for as long as the caller keeps the
                // holder, because nothing here resets it.
                if (savedOk) {
                    Surface(Modifier.fillMaxWidth().padding(bottom = 12.dp), shape = RoundedCornerShape(12.dp), color = DoneGreen.copy(alpha = 0.1f)) {
                        Text("✓ تم حفظ حساب الأرباح", color = DoneGreen, fontWeight = FontWeight.ExtraBold, fontSize = 13.sp, modifier = Modifier.padding(12.dp))
                    }
                }
                // The form receives the current account, the busy flag as its loading state and
                // the latest error. Its onSave calls the save lambda above.
                PayoutAccountForm(current, loading = busy, error = pError, buttonText = "حفظ الحساب", onSave = save)
            }
        }
        // PaymentGateHost sits outside the Column, so it is composed whether or not loading has
        // finished.
        PaymentGateHost(viewModel)
}
