/*
 * Confirm button for cancelling a reseller account entry. Clicking first clears the shared
 * `cancelling` state, which closes the dialog. It then hands guardPayment a title, an
 * amount-and-shop summary, a sink that writes into `error`, and a block that does the cancel. That
 * block calls viewModel.account on the caller's coroutine scope. Success is reported through
 * `info`, `onChanged` and a `reloadKey` bump, and failure through `error`.
 */
package com.velvinor.hotspot.ui.screens.owner

import android.content.Context
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import com.velvinor.hotspot.data.model.AccountEntry
import com.velvinor.hotspot.data.model.ResellerItem
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.screens.settings.guardPayment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

//  زر تأكيد الإلغاء: يغلق الحوار ثم يطلب التحقق قبل تنفيذ الإلغاء
@Composable
internal fun ResellerDetailCancelButton(
    e: AccountEntry,
    context: Context,
    r: ResellerItem,
    scope: CoroutineScope,
    viewModel: AuthViewModel,
    onChanged: () -> Unit,
    cancelling: MutableState<AccountEntry?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    info: MutableState<String?>,
    reloadKey: MutableState<Int>,
) {
    Button(
        onClick = {
            cancelling.value = null
            guardPayment(
                context,
                { error.value = it },
                "تأكيد إلغاء الشحن",
                "${oMoney(e.amount)} · ${shopTitle(r)}",
            ) {
                // Busy is raised before the coroutine starts and is lowered in `finally`, so it
                // resets whether the cancel succeeds or throws.
                busy.value = true
                scope.launch {
                    try {
                        // If this call throws, the three lines below are skipped, so the success
                        // message, callback and reload bump happen only on success.
                        viewModel.account.cancelResellerEntry(r.id, e.id)
                        info.value = "تم إلغاء الحركة"
                        onChanged()
                        // The value itself means nothing: 3 becomes 4 just so anything keyed on it
                        // sees a change.
                        reloadKey.value = reloadKey.value + 1
                    } catch (t: Throwable) {
                        // Uses the exception's own message when it has one, else this fixed text.
                        error.value = t.message ?: "تعذّر إلغاء الحركة"
                    } finally {
                        busy.value = false
                    }
                }
            }
        },
        colors = ButtonDefaults.buttonColors(containerColor = ORed),
    ) {
        Text("إلغاء الحركة", fontWeight = FontWeight.Bold)
    }
}
