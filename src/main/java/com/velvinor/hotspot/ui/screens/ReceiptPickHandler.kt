/*
 * Bundles a coroutine scope, the view model, a context and four mutable state holders so a receipt
 * picker can be given a plain (Uri) -> Unit. Each picked URI is passed, together with all of them,
 * to onTopUpReceiptPicked.
 */
package com.velvinor.hotspot.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.velvinor.hotspot.ui.AuthViewModel
import kotlinx.coroutines.CoroutineScope

class ReceiptPickHandler(
    private val scope: CoroutineScope,
    private val model: AuthViewModel,
    private val context: Context,
    private val receiptOcrStatus: MutableState<String?>,
    private val receiptOcrBusy: MutableState<Boolean>,
    private val receiptOcrSuccessFlash: MutableState<Boolean>,
    private val pendingTopupOcrFix: MutableState<Boolean>
) : (Uri) -> Unit {
    override fun invoke(uri: Uri) {
        onTopUpReceiptPicked(
            scope, model, context, receiptOcrStatus, receiptOcrBusy,
            receiptOcrSuccessFlash, pendingTopupOcrFix, uri
        )
    }
}
