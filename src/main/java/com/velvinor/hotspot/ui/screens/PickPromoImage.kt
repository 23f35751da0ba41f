/*
 * Compresses a picked promo image while a busy flag is raised, then either stores the bytes as the
 * pending image or sets the message to an error text paired with true.
 */
package com.velvinor.hotspot.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun pickPromoImage(
    busy: MutableState<Boolean>,
    context: Context,
    uri: Uri,
    message: MutableState<Pair<String, Boolean>?>,
    pendingImage: MutableState<ByteArray?>,
) {
    busy.value = true
    // Reading and compressing block on I/O, so they run on the IO dispatcher while this coroutine
    // suspends.
    val compressed = withContext(Dispatchers.IO) { compressPromoImage(context, uri) }
    busy.value = false
    if (compressed == null) {
        // The previous pending image is left untouched when compression fails.
        message.value = "تعذر قراءة الصورة. اختر صورة أخرى." to true
    } else {
        pendingImage.value = compressed
    }
}
