/*
 * Installs a process-wide uncaught-exception handler that writes a crash entry with the thread
 * name and a redacted stack trace to FieldLog, then passes the exception on to whichever handler
 * was registered before.
 */
package com.velvinor.hotspot.diagnostics

object CrashReporter {
    @Volatile private var installed = false

    fun install() {
        if (installed) return
        installed = true
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                FieldLog.error(
                    "CRASH",
                    "توقف التطبيق: ${throwable.javaClass.simpleName}",
                    "الخيط" to thread.name,
                    "التفاصيل" to FieldLogRedaction.stackTrace(throwable),
                )
                // Flushes synchronously so the crash entry is written before the process ends.
                FieldLog.flushBlocking()
            } catch (_: Throwable) {
                // Failures while logging the crash are ignored.
            }
            previous?.uncaughtException(thread, throwable)
        }
    }
}
