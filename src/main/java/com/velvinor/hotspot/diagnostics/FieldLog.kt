package com.velvinor.hotspot.diagnostics

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Diagnostic trail kept in two sinks:
 *  - in-memory [stream] capped at [MEMORY_LIMIT] for the UI;
 *  - an append-only file under app-internal storage.
 *
 * The file only rotates once it passes [MAX_FILE_BYTES].
 */
object FieldLog {
    private const val TAG = "VelvinorFieldLog"
    private const val MEMORY_LIMIT = 700
    private const val MAX_FILE_BYTES = 512 * 1024L
    private const val CURRENT_FILE = "field-log.txt"
    private const val PREVIOUS_FILE = "field-log-1.txt"

    /**
     * SupervisorJob keeps one failed job from cancelling the scope or the writer.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * With unlimited capacity, trySend never fails for lack of room.
     */
    private val lines = Channel<String>(Channel.UNLIMITED)
    private val _entries = MutableStateFlow<List<FieldLogEntry>>(emptyList())
    val stream: StateFlow<List<FieldLogEntry>> = _entries.asStateFlow()
    private var nextId = 1L

    /**
     * Volatile lets enqueue read directory without taking the lock.
     */
    @Volatile
    private var directory: File? = null
    private val pending = ArrayDeque<String>()
    private var writerStarted = false
    /** Guards the file, and counts the lines handed to the writer and not yet written. */
    private val fileLock = Object()
    private var unwritten = 0

    fun attach(context: Context) {
        synchronized(this) {
            // Only the first attach sets the directory and flushes pending lines.
            if (directory != null) return
            directory = File(context.applicationContext.filesDir, "diagnostics").apply { runCatching { mkdirs() } }
            if (!writerStarted) {
                writerStarted = true
                scope.launch { drain() }
            }
            // Lines recorded before attach are handed to the writer.
            while (pending.isNotEmpty()) send(pending.removeFirst())
        }
        // Called after the lock is released; directory is set by now, so this entry goes straight
        // to the writer.
        info(
            "APP", "بدء تشغيل التطبيق",
            "الإصدار" to "1.1 (188)",
            "النكهة" to "velvinor",
            "الجهاز" to "${Build.MANUFACTURER} ${Build.MODEL}",
            "أندرويد" to "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
        )
    }

    fun info(tag: String, message: String, vararg details: Pair<String, String>) =
        record(FieldLogLevel.INFO, tag, message, details.toMap())

    fun warn(tag: String, message: String, vararg details: Pair<String, String>) =
        record(FieldLogLevel.WARN, tag, message, details.toMap())

    fun error(tag: String, message: String, vararg details: Pair<String, String>) =
        record(FieldLogLevel.ERROR, tag, message, details.toMap())

    /** Records an INFO entry under the MARK tag; a blank label gets a default title. */
    fun mark(label: String) {
        record(FieldLogLevel.INFO, "MARK", label.ifBlank { "علامة" }, emptyMap())
    }

    private fun record(level: FieldLogLevel, tag: String, message: String, details: Map<String, String>) {
        // Blank detail values are dropped, and insertion order is kept.
        val clean = LinkedHashMap<String, String>()
        for ((key, value) in details) {
            if (value.isNotBlank()) clean[key] = value
        }
        val redacted = linkedMapOf<String, String>()
        for ((key, value) in clean) {
            redacted[key] = FieldLogRedaction.value(value)
        }
        // Ids are assigned under the lock so they stay unique and increasing.
        val entry = synchronized(this) {
            FieldLogEntry(nextId++, System.currentTimeMillis(), level, tag, FieldLogRedaction.value(message), redacted)
        }
        // Newest first, capped at MEMORY_LIMIT.
        _entries.update { (listOf(entry) + it).take(MEMORY_LIMIT) }
        enqueue(format(entry))
        // Only ERROR entries also go to logcat, at warn priority.
        if (level == FieldLogLevel.ERROR) Log.w(TAG, "${entry.tag}: ${entry.message}")
    }

    /** Sends to the writer once attached; before that, keeps the latest lines in memory. */
    private fun enqueue(line: String) {
        val ready = directory != null
        if (ready) {
            send(line)
        } else {
            synchronized(this) {
                pending.addLast(line)
                // Only the newest 200 lines are kept before attach. For example, if 250 lines are
                // recorded before attach, the first 50 never reach the file.
                while (pending.size > PENDING_LIMIT) pending.removeFirst()
            }
        }
    }

    private const val PENDING_LIMIT = 200

    private fun send(line: String) {
        synchronized(fileLock) { unwritten++ }
        lines.trySend(line)
    }

    /** Writes one line under the file's lock; a failed write drops only that line. */
    private fun write(line: String) = synchronized(fileLock) {
        runCatching { append(line) }
        unwritten--
        fileLock.notifyAll()
    }

    /** Writes every queued line to the file on the calling thread, and waits for the writer's. */
    fun flushBlocking() {
        if (directory == null) return
        // This drains the same channel as the writer coroutine, so each line is taken by only one
        // of the two consumers; a line the writer has taken is waited for until it is written.
        synchronized(fileLock) {
            var line = lines.tryReceive().getOrNull()
            while (line != null) {
                write(line)
                line = lines.tryReceive().getOrNull()
            }
            while (unwritten > 0) fileLock.wait()
        }
    }

    private suspend fun drain() {
        for (line in lines) write(line)
    }

    private fun append(line: String) {
        val dir = directory ?: return
        val current = File(dir, CURRENT_FILE)
        // Rotation is checked before appending, so the current file can pass 524,288 bytes by one
        // line. At most two files exist, about 1 MiB in total.
        if (current.length() > MAX_FILE_BYTES) {
            // The old previous file is deleted first so the rename has a free target.
            runCatching { File(dir, PREVIOUS_FILE).delete() }
            runCatching { current.renameTo(File(dir, PREVIOUS_FILE)) }
        }
        current.appendText(line + "\n")
    }

    /** Full persisted trail, oldest first — previous file first since it is the older one. */
    fun readAll(): String {
        // Before attach, memory entries are reversed into oldest-first order.
        val dir = directory ?: return _entries.value.reversed().joinToString("\n") { format(it) }
        val previous = File(dir, PREVIOUS_FILE).let { if (it.exists()) it.readText() else "" }
        val current = File(dir, CURRENT_FILE).let { if (it.exists()) it.readText() else "" }
        // If both files are empty, this falls back to the in-memory trail.
        return (previous + current).ifBlank { _entries.value.reversed().joinToString("\n") { e -> format(e) } }
    }

    /** Writes a timestamped copy of the trail under the cache directory. */
    fun exportTo(context: Context): File? {
        val exports = File(context.applicationContext.cacheDir, "diagnostics").apply { runCatching { mkdirs() } }
        // Locale.US keeps the digits ASCII whatever the device locale.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        val out = File(exports, "velvinor-log-$stamp.txt")
        return runCatching {
            out.writeText(header() + readAll())
            out
        }.getOrNull()
    }

    fun clear() {
        _entries.value = emptyList()
        // Memory is cleared even before attach.
        val dir = directory ?: return
        scope.launch {
            runCatching { File(dir, CURRENT_FILE).delete() }
            runCatching { File(dir, PREVIOUS_FILE).delete() }
        }
        info("APP", "تم مسح السجل")
    }

    private fun header(): String = buildString {
        appendLine("# سجل إشعار الميداني")
        appendLine("# com.velvinor.hotspot 1.1 (188) velvinor")
        appendLine("# ${Build.MANUFACTURER} ${Build.MODEL} — أندرويد ${Build.VERSION.RELEASE}")
        appendLine("# صُدّر في ${synchronized(FILE_TIME) { FILE_TIME.format(Date()) }}")
        appendLine()
    }

    private fun format(entry: FieldLogEntry): String {
        // SimpleDateFormat is not thread-safe, and entries are formatted on any thread.
        val stamp = synchronized(FILE_TIME) { FILE_TIME.format(Date(entry.atMillis)) }
        val details = entry.details.entries.joinToString(" | ") { "${it.key}=${it.value}" }
        val level = when (entry.level) {
            FieldLogLevel.INFO -> "INFO"
            FieldLogLevel.WARN -> "WARN"
            // Padded to four characters so columns line up with INFO and WARN.
            FieldLogLevel.ERROR -> "ERR "
        }
        return if (details.isBlank()) "$stamp $level [${entry.tag}] ${entry.message}"
        else "$stamp $level [${entry.tag}] ${entry.message} :: $details"
    }

    private val FILE_TIME = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
}
