package com.velvinor.hotspot.ui.screens.owner

import androidx.compose.runtime.MutableState
import com.velvinor.hotspot.data.model.AccountEntry
import com.velvinor.hotspot.data.model.ResellerItem
import com.velvinor.hotspot.ui.AuthViewModel

/** Cancels the top-up [target] of reseller [r] and reports the outcome through the given states. */
class ResellerTopUpCanceller(
    private val viewModel: AuthViewModel,
    private val r: ResellerItem,
    private val target: AccountEntry,
    private val info: MutableState<String?>,
    private val onChanged: () -> Unit,
    private val reloadKey: MutableState<Int>,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>,
) {
    suspend fun cancel() {
        // Any exception from the call ends up in onFailure as an [error] message rather than
        // leaving this method.
        runCatching { viewModel.account.cancelResellerTopUp(r.id, target.id) }
            .onSuccess {
                // A null number shows as empty parentheses, not the text "null".
                info.value = "تم إلغاء الشحن (${it.number ?: ""}). رصيدها الآن ${oMoney(it.balance)}."
                // Refresh: notify the caller and reload the detail data.
                onChanged()
                // Each success changes the value, so anything keyed on it sees a change.
                reloadKey.value++
            }
            .onFailure { error.value = problem(it) }
        // Reached after either outcome, so [busy] is always cleared.
        busy.value = false
    }
}
