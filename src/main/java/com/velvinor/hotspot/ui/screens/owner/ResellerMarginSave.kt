/*
 * Saves a reseller's edited margins through one model.account.updateReseller call, then reports
 * the outcome by writing into the caller's state holders and clearing busy.
 */
package com.velvinor.hotspot.ui.screens.owner

import androidx.compose.runtime.MutableState
import com.velvinor.hotspot.data.model.ResellerItem
import com.velvinor.hotspot.ui.AuthViewModel

/** Save new margins as one updateReseller call; unchanged values are sent as null. */
internal suspend fun saveResellerMargins(
    model: AuthViewModel,
    item: ResellerItem,
    marginValue: Double?,
    newSub: Double?,
    info: MutableState<String?>,
    onChanged: () -> Unit,
    reloadKey: MutableState<Int>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    runCatching {
        // A missing stored subscription margin counts as 0.0, so newSub 0.0 against null sends
        // null; a null newSub throws inside runCatching and lands in onFailure.
        model.account.updateReseller(
            item.id,
            marginPercent = if (marginValue == item.marginPercent) null else marginValue,
            subscriptionMargin = if (newSub!! != (item.subscriptionMarginPercent ?: 0.0)) newSub else null,
        )
    }.onSuccess {
        info.value = "تم حفظ الشروط. تسري على العمليات الجاية فقط."
        reloadKey.value++
        onChanged()
    }.onFailure { error.value = problem(it) }
    busy.value = false
}
