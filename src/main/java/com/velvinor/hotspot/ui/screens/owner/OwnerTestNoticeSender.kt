/*
 * Requests an owner test notice through viewModel.account and shows a success or error message
 * depending on the response. After a successful send, it reloads the owner notices into
 * noticesState. It then clears sendingState on both success and failure.
 */
package com.velvinor.hotspot.ui.screens.owner

import androidx.compose.runtime.MutableState

import com.velvinor.hotspot.data.model.OwnerNotice
import com.velvinor.hotspot.data.network.ApiException
import com.velvinor.hotspot.ui.AuthViewModel

internal class OwnerTestNoticeSender(
    private val viewModel: AuthViewModel,
    private val noticesState: MutableState<List<OwnerNotice>?>,
    private val sendingState: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        runCatching { viewModel.account.ownerTestNotice() }.onSuccess { result ->
            val whatsappError = result["whatsapp_error"] as? String
            // A missing channels entry, or one that is not a list, counts as not routed to
            // WhatsApp.
            val routedToWhatsapp = (result["channels"] as? List<*>)?.contains("whatsapp") == true
            // The error check comes first, so a response listing "whatsapp" in channels that also
            // carries whatsapp_error shows the error.
            when {
                whatsappError != null ->
                    viewModel.showError("وصل في التطبيق، بس الواتساب ما انرسل: $whatsappError")
                routedToWhatsapp -> viewModel.showSuccess("انرسل في التطبيق والواتساب.")
                else -> viewModel.showSuccess("انرسل. بيوصلك خلال دقائق.")
            }
            // The refresh is wrapped separately, so its failure never reaches the onFailure below
            // and never reports a failed send after a successful one.
            val freshNotices = runCatching { viewModel.account.ownerNotices().notices }
            // Keep the current list when the refresh fails
            noticesState.value = freshNotices.getOrElse { noticesState.value }
        }.onFailure { error ->
            viewModel.showError((error as? ApiException)?.message ?: "تعذر الإرسال.")
        }
        // Reached after either branch because runCatching catches the exception, so the flag
        // resets whether the send succeeded or failed.
        sendingState.value = false
    }
}
