/*
 * Loads a user-picked content Uri into Compose state for a wallet top-up receipt: bytes are read
 * on the IO dispatcher, then name, MIME type and Uri are stored and the name goes to the view
 * model.
 */
package com.velvinor.hotspot.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.velvinor.hotspot.ui.AuthViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadPickedReceipt(
    viewModel: AuthViewModel,
    uri: Uri,
    context: Context,
    pickedBytes: MutableState<ByteArray?>,
    pickedName: MutableState<String?>,
    pickedMime: MutableState<String?>,
    receiptUri: MutableState<Uri?>
) {
    // Read the picked file off the main thread; null means it could not be read.
    val bytes = withContext(Dispatchers.IO) {
        runCatching {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        }.getOrNull()
    }
    // On a failed read the error is shown and every state holder keeps its earlier value.
    if (bytes == null) {
        viewModel.showError("تعذر قراءة الملف. اختر السند مرة ثانية.")
        return
    }
    pickedBytes.value = bytes
    pickedName.value = displayName(uri, context) ?: "receipt.jpg"
    pickedMime.value = context.contentResolver.getType(uri) ?: "image/jpeg"
    receiptUri.value = uri
    viewModel.setTopupReceiptFileName(pickedName.value.orEmpty())
}
