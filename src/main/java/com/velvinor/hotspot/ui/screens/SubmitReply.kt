/*
 * Sends the customer's reply to a top-up request, with an optional receipt file, and drives the
 * shared UI state around the call. It raises busy, clears the old message, reads the picked
 * receipt into bytes and calls replyTopupRequest. It then stores either the updated request or an
 * error text, and drops busy at the end.
 */
package com.velvinor.hotspot.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.velvinor.hotspot.data.model.WalletTopupRequest
import com.velvinor.hotspot.data.network.ApiException
import com.velvinor.hotspot.ui.AuthViewModel

suspend fun submitReply(
    busy: MutableState<Boolean>,
    message: MutableState<Pair<String, Boolean>?>,
    receipt: MutableState<Uri?>,
    context: Context,
    viewModel: AuthViewModel,
    request: MutableState<WalletTopupRequest>,
    reply: MutableState<String>,
    onChanged: () -> Unit,
) {

    busy.value = true; message.value = null
    val uri = receipt.value
    val bytes = uri?.let {
        runCatching {
            // A failed or null read gives null bytes, and the reply is still sent without a file.
            context.contentResolver.openInputStream(it)?.use { stream -> stream.readBytes() }
        }.getOrNull()
    }
    runCatching {
        viewModel.wallet.replyTopupRequest(
            request.value.id, reply.value.trim(),
            bytes, "receipt", uri?.let { context.contentResolver.getType(it) },
        )
    }.onSuccess {
        request.value = it.topupRequest; reply.value = ""; receipt.value = null
        message.value = "تم إرسال ردك، ورجع الطلب للمراجعة." to false; onChanged()
    }.onFailure { message.value = ((it as? ApiException)?.message ?: "تعذر إرسال الرد. حاول مرة ثانية.") to true }
    busy.value = false

}
