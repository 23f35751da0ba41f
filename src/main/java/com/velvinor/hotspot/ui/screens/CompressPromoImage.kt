/*
 * Reads all bytes behind a content URI and compresses them for upload; a failed open or read, or a
 * null stream, yields null, while errors from compression itself are not caught here.
 */
package com.velvinor.hotspot.ui.screens

import android.content.Context
import android.net.Uri

import com.velvinor.hotspot.data.PromoBanners

internal fun compressPromoImage(context: Context, uri: Uri): ByteArray? {
    return runCatching {
        context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
    }.getOrNull()?.let { PromoBanners.compressForUpload(it) }
}
