/*
 * Flips a reseller between active and suspended through model.account.updateReseller, then
 * refreshes state or records the error, and clears busy on either outcome.
 */
package com.velvinor.hotspot.ui.screens.owner

import androidx.compose.runtime.MutableState
import com.velvinor.hotspot.data.model.ResellerItem
import com.velvinor.hotspot.ui.AuthViewModel

internal suspend fun toggleResellerStatus(
    model: AuthViewModel,
    item: ResellerItem,
    onChanged: () -> Unit,
    reloadKey: MutableState<Int>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    runCatching {
        // Any status other than exactly "active" switches to "active", including unknown values.
        val next = if (item.status == "active") "suspended" else "active"
        model.account.updateReseller(item.id, status = next)
    }
        .onSuccess {
            // Refresh this screen and notify the parent.
            reloadKey.value++
            onChanged()
        }
        .onFailure { error.value = problem(it) }
    busy.value = false
}
