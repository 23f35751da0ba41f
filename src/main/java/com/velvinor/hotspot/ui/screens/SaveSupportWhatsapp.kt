/*
 * Saves the support WhatsApp number through the admin repository and then updates the form from
 * the server's reply, not from the typed text; busy is only cleared here, on both success and
 * failure.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.runtime.MutableState

import com.velvinor.hotspot.ui.AuthViewModel

private suspend fun saveSupportWhatsapp(
    viewModel: AuthViewModel,
    number: MutableState<String>,
    saved: MutableState<String?>,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    runCatching {
        // A blank number clears the support contact
        val raw = number.value.trim().takeIf { it.isNotBlank() }
        // A missing or non-string support_whatsapp field in the reply becomes null, which the
        // success path reports as a deletion.
        val response = viewModel.platformAdminRepository.updateSupportSettings(raw)
        (response["support_whatsapp"] as? String)
    }.onSuccess {
        saved.value = it
        // Writing the server's value back replaces the typed text, so a null reply empties the
        // field.
        number.value = saved.value ?: ""
        message.value = if (saved.value == null) "تم حذف الرقم" else "تم الحفظ: ${saved.value}"
    }.onFailure {
        message.value = "تعذر الحفظ، تحقق من الرقم"
    }
    busy.value = false
}
