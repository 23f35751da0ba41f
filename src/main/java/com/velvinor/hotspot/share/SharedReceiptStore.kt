package com.velvinor.hotspot.share

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import android.provider.OpenableColumns
import android.util.Log
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The shared transfer receipt, kept as a file in the app cache and recorded in
 * shared preferences so that it outlives the process.
 */
object SharedReceiptStore {

    private const val LOG_TAG = "VelvinorShare"
    private const val PREFS = "velvinor_shared_receipt"
    private const val KEY_PATH = "path"
    private const val KEY_NAME = "name"
    private const val KEY_MIME = "mime"
    private const val KEY_SIZE = "size"
    private const val KEY_ARMED = "armed"
    private const val KEY_SPENT = "spent"
    private const val KEY_SOURCE = "source"
    private const val KEY_PROBLEM = "problem"

    /** Largest accepted file; anything bigger is refused. */
    private const val MAX_BYTES = 8 * 1024 * 1024

    /**
     * Bumped on every accepted share and on every refusal, so observers can react
     * to each arrival. The reason for a refusal is held in [KEY_PROBLEM].
     */
    private val arrivalCount = MutableStateFlow(0)
    /**
     * A StateFlow keeps only the latest value, so observers should react to a changed count rather
     * than count emissions.
     */
    val arrivals: StateFlow<Int> = arrivalCount

    private val ALLOWED = setOf("image/jpeg", "image/png", "image/webp", "application/pdf")

    /**
     * Copies the shared image/PDF into app-private cache storage. Null when there is
     * nothing to read, the share was already handled, it is too large, unreadable,
     * of an unsupported type, or could not be written.
     */
    fun capture(context: Context, intent: Intent?, coldStart: Boolean): SharedReceipt? {
        val uri = uriFrom(intent) ?: return null
        val prior = prefs(context)
        if (coldStart) {
            // A launch may deliver the same share intent again. A URI already cleared is ignored,
            // and a URI whose copy still exists is returned from the record instead of being
            // copied a second time.
            if (prior.getString(KEY_SPENT, null) == uri.toString()) return null
            if (prior.getString(KEY_SOURCE, null) == uri.toString()) {
                val path = prior.getString(KEY_PATH, null)
                if (path != null && File(path).exists()) return pending(context)
            }
        }
        val resolver = context.contentResolver
        val declared = sizeOf(resolver, uri)
        // The provider may report no size. Unknown sizes still go through the bounded read below.
        if (declared != null && declared > MAX_BYTES) {
            return refuse(context, "الملف كبير جداً. أرسل صورة أو ملف PDF أصغر من ٨ ميجابايت.")
        }

        // The buffer holds one byte more than MAX_BYTES, so a stream that fills it is known to be
        // too large even when the declared size was missing or understated. An oversized stream
        // yields null here and is refused with the read-failure reason.
        val bytes = runCatching {
            resolver.openInputStream(uri)?.use { stream ->
                val buffer = ByteArray(MAX_BYTES + 1)
                var total = 0
                while (total < buffer.size) {
                    val read = stream.read(buffer, total, buffer.size - total)
                    if (read <= 0) break
                    total += read
                }
                if (total > MAX_BYTES) null else buffer.copyOf(total)
            }
        }.onFailure { Log.w(LOG_TAG, "cannot read shared uri: ${it.javaClass.simpleName}") }
            .getOrNull()
            ?: return refuse(context, "تعذر قراءة الملف المُشارك. جرّب إرفاقه يدوياً من داخل التطبيق.")

        if (bytes.isEmpty()) {
            return refuse(context, "الملف المُشارك فارغ.")
        }
        val mime = sniff(bytes)
        if (mime == null || mime !in ALLOWED) {
            return refuse(context, "نوع الملف غير مدعوم. أرسل صورة JPG أو PNG أو ملف PDF.")
        }

        val extension = when (mime) {
            "image/jpeg" -> "jpg"
            "image/png" -> "png"
            "image/webp" -> "webp"
            else -> "pdf"
        }
        val dir = File(context.cacheDir, "shared-receipts").apply { mkdirs() }
        // Each share gets a new timestamped file. remember deletes the previously recorded one,
        // and sweep removes leftovers.
        val file = File(dir, "receipt-${System.currentTimeMillis()}.$extension")
        // A write failure returns null without recording a reason or bumping arrivals.
        runCatching { file.writeBytes(bytes) }.onFailure { return null }

        val receipt = SharedReceipt(
            fileName = displayName(resolver, uri) ?: "سند التحويل.$extension",
            mimeType = mime,
            sizeBytes = bytes.size,
            cachePath = file.absolutePath,
        )
        // Drops the reason of an earlier refusal so it is not shown after this share succeeds.
        prefs(context).edit().remove(KEY_PROBLEM).apply()
        // The record is written before arm bumps arrivals, so an observer reacting to the new
        // count reads this receipt.
        remember(context, receipt)
        arm(context, uri)
        Log.i(LOG_TAG, "shared receipt kept: $mime ${bytes.size}B")
        return receipt
    }

    /** Records why a share was refused, bumps [arrivals] and returns null. */
    private fun refuse(context: Context, reason: String): SharedReceipt? {
        Log.w(LOG_TAG, "shared receipt refused: $reason")
        prefs(context).edit().putString(KEY_PROBLEM, reason).apply()
        arrivalCount.value += 1
        return null
    }

    /** Takes the stored refusal reason, removing it so it is returned only once. */
    fun takeProblem(context: Context): String? {
        val prefs = prefs(context)
        val reason = prefs.getString(KEY_PROBLEM, null) ?: return null
        prefs.edit().remove(KEY_PROBLEM).apply()
        return reason
    }

    /** Overwrites the stored receipt, reclaiming the previous file first. */
    fun remember(context: Context, receipt: SharedReceipt) {
        val prefs = prefs(context)
        prefs.getString(KEY_PATH, null)?.takeIf { it != receipt.cachePath }?.let {
            // Failing to delete the previous file is ignored.
            runCatching { File(it).delete() }
        }
        prefs.edit()
            .putString(KEY_PATH, receipt.cachePath)
            .putString(KEY_NAME, receipt.fileName)
            .putString(KEY_MIME, receipt.mimeType)
            .putInt(KEY_SIZE, receipt.sizeBytes)
            .apply()
    }

    /** Marks the receipt as armed and records its source URI, forgetting any spent one. */
    private fun arm(context: Context, uri: Uri) {
        prefs(context).edit()
            .putBoolean(KEY_ARMED, true)
            .putString(KEY_SOURCE, uri.toString())
            .remove(KEY_SPENT)
            .apply()
        arrivalCount.value += 1
    }

    /** Takes the armed share, if any, and disarms it so it is returned only once. */
    fun takeArmed(context: Context): SharedReceipt? {
        // The application context is used for both reads, so the caller's context is never held.
        val prefs = prefs(context.applicationContext)
        if (!prefs.getBoolean(KEY_ARMED, false)) return null
        val receipt = pending(context.applicationContext)
        prefs.edit().putBoolean(KEY_ARMED, false).apply()
        return receipt
    }

    /** Null when nothing has been stored or the stored file is gone. */
    fun pending(context: Context): SharedReceipt? {
        val prefs = prefs(context)
        val path = prefs.getString(KEY_PATH, null) ?: return null
        val file = File(path)
        // The cached file may have been removed; drop the stale record.
        if (!file.exists()) {
            clear(context)
            return null
        }
        return SharedReceipt(
            fileName = prefs.getString(KEY_NAME, null) ?: file.name,
            mimeType = prefs.getString(KEY_MIME, null) ?: "application/octet-stream",
            sizeBytes = prefs.getInt(KEY_SIZE, file.length().toInt()),
            cachePath = path,
        )
    }

    /** Deletes the cached file and all records, remembering the source URI as spent. */
    fun clear(context: Context) {
        val prefs = prefs(context)
        prefs.getString(KEY_PATH, null)?.let { runCatching { File(it).delete() } }
        val source = prefs.getString(KEY_SOURCE, null)
        // Editor.clear is applied before the puts in the same edit, whatever the call order, so
        // KEY_SPENT survives the wipe.
        prefs.edit().clear().apply {
            if (source != null) putString(KEY_SPENT, source)
        }.apply()
    }

    /** Deletes cached receipts older than a day, except the one currently recorded. */
    fun sweep(context: Context) {
        val dir = File(context.cacheDir, "shared-receipts")
        val keep = prefs(context).getString(KEY_PATH, null)
        // 24 × 60 × 60 × 1000 = 86,400,000 ms, which fits in an Int.
        val cutoff = System.currentTimeMillis() - 24 * 60 * 60 * 1000
        dir.listFiles()?.forEach { file ->
            if (file.absolutePath != keep && file.lastModified() < cutoff) {
                runCatching { file.delete() }
            }
        }
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The stream URI of a SEND intent, or the first one of a SEND_MULTIPLE intent. */
    private fun uriFrom(intent: Intent?): Uri? {
        if (intent == null) return null
        return when (intent.action) {
            // A non-Uri parcelable in EXTRA_STREAM fails the cast and gives null.
            Intent.ACTION_SEND -> intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri
            Intent.ACTION_SEND_MULTIPLE ->
                intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)?.firstOrNull()
            else -> null
        }
    }

    private fun sizeOf(resolver: ContentResolver, uri: Uri): Long? =
        runCatching {
            resolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use {
                if (it.moveToFirst()) {
                    val index = it.getColumnIndex(OpenableColumns.SIZE)
                    if (index >= 0 && !it.isNull(index)) it.getLong(index) else null
                } else null
            }
        }.getOrNull()

    private fun displayName(resolver: ContentResolver, uri: Uri): String? =
        runCatching {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) {
                    val index = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (index >= 0) it.getString(index) else null
                } else null
            }
        }.getOrNull()?.takeIf { it.isNotBlank() }?.take(80)

    /**
     * Signature bytes, not the untrusted display name or the share intent's MIME.
     * Only formats with a certain prefix are accepted.
     */
    private fun sniff(bytes: ByteArray): String? {
        // The WebP check reads bytes 8 to 11, so anything shorter than 12 bytes is rejected,
        // including a tiny PDF.
        if (bytes.size < 12) return null
        return when {
            bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() && bytes[2] == 0xFF.toByte() ->
                "image/jpeg"
            bytes[0] == 0x89.toByte() && bytes[1] == 'P'.code.toByte() &&
                bytes[2] == 'N'.code.toByte() && bytes[3] == 'G'.code.toByte() &&
                bytes[4] == 0x0D.toByte() && bytes[5] == 0x0A.toByte() &&
                bytes[6] == 0x1A.toByte() && bytes[7] == 0x0A.toByte() -> "image/png"
            // RIFF is at bytes 0 to 3 and WEBP at 8 to 11. The length field in 4 to 7 is not
            // checked.
            String(bytes, 0, 12, Charsets.US_ASCII).let {
                it.startsWith("RIFF") && it.substring(8, 12) == "WEBP"
            } -> "image/webp"
            String(bytes, 0, 5, Charsets.US_ASCII) == "%PDF-" -> "application/pdf"
            else -> null
        }
    }
}
