package com.velvinor.hotspot.ui.screens

import androidx.compose.runtime.MutableState
import com.velvinor.hotspot.data.model.TransferQuote
import com.velvinor.hotspot.data.model.WalletTransferInfo
import com.velvinor.hotspot.data.network.ApiException
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.screens.owner.problem

/**
 * ينفّذ التحويل عبر transferExecute. عند النجاح تُحفظ نتيجته للعرض، ويُحدَّث الرصيد
 * بصمت عبر refreshWalletQuietly()، ويُزاد reloadAccount ليُعاد تحميل بيانات الحساب.
 * عند رمز خاطئ تبقى نافذة الرمز مفتوحة مع رسالة الخطأ، وفي غير ذلك تُغلق ويُعرض الخطأ.
 */
internal suspend fun transferSubmit(
    model: AuthViewModel,
    quote: TransferQuote,
    pin: String,
    pressKey: MutableState<String?>,
    finish: (String?) -> Unit,
    pinFor: MutableState<TransferQuote?>,
    done: MutableState<WalletTransferInfo?>,
    reloadAccount: MutableState<Int>,
) {
    // Only a failure whose ApiException code is PIN_INVALID leaves pinFor set, so the PIN dialog
    // stays open. Every other outcome clears it.
    runCatching { model.account.transferExecute(quote.quoteId, pin, pressKey.value ?: quote.quoteId) }
        .onSuccess {
            finish(null)
            pinFor.value = null
            done.value = it.transfer
            model.refreshWalletQuietly()
            reloadAccount.value++
        }
        .onFailure {
            // The wrong-PIN message goes back through finish, not showError, so it appears inside
            // the still-open dialog.
            if ((it as? ApiException)?.code == "PIN_INVALID") finish(problem(it, "الرمز غير صحيح."))
            else {
                finish(null)
                pinFor.value = null
                model.showError(problem(it, "تعذر إتمام التحويل، ولم يُخصم أي مبلغ من حسابك."))
                // Account data is reloaded after any non-PIN failure, just as after success.
                reloadAccount.value++
            }
        }
}
