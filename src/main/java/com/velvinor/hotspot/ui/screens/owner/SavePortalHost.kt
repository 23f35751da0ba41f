/*
 * Saves the typed portal host, picks a message based on whether the file reached the router, then
 * reloads host info so the field shows the stored value.
 */
package com.velvinor.hotspot.ui.screens.owner

import androidx.compose.runtime.MutableState
import com.velvinor.hotspot.data.model.PortalHostInfo
import com.velvinor.hotspot.data.network.ApiException
import com.velvinor.hotspot.ui.AuthViewModel

internal suspend fun savePortalHost(
    model: AuthViewModel,
    hostState: MutableState<String>,
    messageState: MutableState<String?>,
    errorState: MutableState<String?>,
    infoState: MutableState<PortalHostInfo?>,
    loadedState: MutableState<Boolean>,
    busyState: MutableState<Boolean>,
) {
    runCatching { model.account.setPortalHost(hostState.value) }
        .onSuccess { info ->
            messageState.value = when (info.fileOk) {
                true -> "تم الحفظ ووصل الملف للراوتر ✓"
                false -> "تم حفظ العنوان، لكن الملف لم يصل للراوتر: " + (info.fileError ?: "")
                null -> "تم حفظ العنوان. سيُرسل الملف عند ربط الراوتر."
            }
        }
        .onFailure { e -> errorState.value = (e as? ApiException)?.message ?: "تعذر الحفظ. حاول مرة ثانية." }
    reloadPortalHost(model, infoState, loadedState, hostState)
    busyState.value = false
}

/** Reads the saved host and the file's state again; the field shows the saved host. */
internal suspend fun reloadPortalHost(
    model: AuthViewModel,
    infoState: MutableState<PortalHostInfo?>,
    loadedState: MutableState<Boolean>,
    hostState: MutableState<String>,
) {
    runCatching { model.account.portalHostInfo() }.onSuccess { info ->
        infoState.value = info
        // A null portalHost clears the field.
        hostState.value = info.portalHost.orEmpty()
    }
    // This is set even when the read fails, and infoState and hostState then keep their previous
    // values.
    loadedState.value = true
}
