package com.velvinor.hotspot.share

import java.io.File

/**
 * A receipt shared into the app from another app, kept as a file in the app cache at
 * [cachePath]. [mimeType] is the type sniffed from the file's bytes, not the one the sender
 * declared; [fileName] is the sender's display name or a fallback.
 */
data class SharedReceipt(
    val fileName: String,
    val mimeType: String,
    val sizeBytes: Int,
    val cachePath: String,
) {
    /** The cached file's bytes; null when the file is gone or cannot be read. */
    fun bytes(): ByteArray? = runCatching { File(cachePath).readBytes() }.getOrNull()
}
