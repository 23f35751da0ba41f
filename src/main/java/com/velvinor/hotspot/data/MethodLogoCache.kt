/*
 * load returns null when the file for the method's current stamp is missing or fails to decode.
 * store takes raw logo bytes, downsamples them, writes a PNG and returns the bitmap even when the
 * write fails.
 */
package com.velvinor.hotspot.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.velvinor.hotspot.data.model.PaymentMethod

import java.io.File
import java.security.MessageDigest

/**
 * On-disk PNG cache of payment method logos, keyed by the method id and a hash of its
 * update stamp and logo URL. Storing a logo removes older cached files of the same method.
 */
object MethodLogoCache {
    /**
     * The largest allowed edge in pixels; decoding halves resolution by powers of two until the
     * longer side fits.
     */
    private const val MAX_EDGE = 256

    private fun directory(context: Context): File =
        File(context.cacheDir, "method-logos").also { it.mkdirs() }

    private fun fileFor(context: Context, method: PaymentMethod): File {
        // Null fields become empty strings. A changed update stamp or logo URL changes the file
        // name, so the old logo is no longer found.
        val stamp = (method.updatedAt.orEmpty() + "|" + method.logoUrl.orEmpty())
        val digest = MessageDigest.getInstance("SHA-256").digest(stamp.toByteArray(Charsets.UTF_8))
        // The first 8 digest bytes become 16 hex characters in the file name.
        val suffix = digest.take(8).joinToString("") { "%02x".format(it) }
        return File(directory(context), "${method.id}_$suffix.png")
    }

    fun load(context: Context, method: PaymentMethod): Bitmap? {
        val file = fileFor(context, method)
        if (!file.exists()) return null
        return runCatching { BitmapFactory.decodeFile(file.path) }.getOrNull()
    }

    fun store(context: Context, method: PaymentMethod, bytes: ByteArray): Bitmap? {
        val bitmap = decode(bytes) ?: return null
        // Failures while writing or cleaning up are swallowed, and the decoded bitmap is returned
        // regardless.
        runCatching {
            val file = fileFor(context, method)
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 90, it) }
            // Deletes every other cached file that starts with this method's id prefix, keeping
            // only the one just written.
            directory(context).listFiles { candidate -> candidate.name.startsWith("${method.id}_") }
                ?.forEach { stale -> if (stale.name != file.name) stale.delete() }
        }
        return bitmap
    }

    private fun decode(bytes: ByteArray): Bitmap? = runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        val largest = maxOf(bounds.outWidth, bounds.outHeight)
        var sample = 1
        // Example: for a 1000x600 image, 1000/1 and 1000/2 exceed 256 but 1000/4 = 250 does not,
        // so sample 4 gives about 250x150. If the bounds decode fails, outWidth is -1, the loop
        // never runs, and the second decode returns null.
        while (largest / sample > MAX_EDGE) sample *= 2
        BitmapFactory.decodeByteArray(
            bytes,
            0,
            bytes.size,
            BitmapFactory.Options().apply { inSampleSize = sample },
        )
    }.getOrNull()
}
