/*
 * Catches exceptions that escape portal-monitor coroutines using this handler, and logs only the
 * exception's class name under the PORTAL tag.
 */
package com.velvinor.hotspot.monitor

import com.velvinor.hotspot.diagnostics.FieldLog
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/** Uncaught background errors are written to the field log. */
class PortalExceptionLogger(
  @Suppress("UNUSED_PARAMETER") private val service: PortalMonitorService,
) : AbstractCoroutineContextElement(CoroutineExceptionHandler),
  CoroutineExceptionHandler {
  override fun handleException(context: CoroutineContext, exception: Throwable) {
    // runCatching keeps a failure inside logging from escaping the handler itself.
    runCatching { FieldLog.warn("PORTAL", "خطأ في مراقبة البورتال: ${exception.javaClass.simpleName}") }
  }
}
