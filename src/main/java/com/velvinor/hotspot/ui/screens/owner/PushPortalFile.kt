/*
 * Sends the portal file to the router through the account layer, reports the outcome in the
 * message or error state, then reloads the host info.
 */
package com.velvinor.hotspot.ui.screens.owner

import androidx.compose.runtime.MutableState
import com.velvinor.hotspot.data.model.PortalHostInfo
import com.velvinor.hotspot.data.network.ApiException
import com.velvinor.hotspot.ui.AuthViewModel

internal suspend fun pushPortalFile(
    model: AuthViewModel,
    messageState: MutableState<String?>,
    errorState: MutableState<String?>,
    infoState: MutableState<PortalHostInfo?>,
    loadedState: MutableState<Boolean>,
    hostState: MutableState<String>,
    busyState: MutableState<Boolean>,
) {
    // A thrown ApiException shows its own message, while any other failure gets the generic
    // fallback text.
    runCatching { model.account.pushPortalFile() }
        .onSuccess { r ->
            messageState.value = if (r.ok) "وصل الملف للراوتر ✓" else null
            if (!r.ok) errorState.value = r.error ?: "تعذر الوصول للراوتر."
        }
        .onFailure { e -> errorState.value = (e as? ApiException)?.message ?: "تعذر الإرسال. حاول مرة ثانية." }
    // The reload runs on every outcome, and busy is cleared only afterwards, so it also covers the
    // refresh.
    reloadPortalHost(model, infoState, loadedState, hostState)
    busyState.value = false
}
