/*
 * Holds portal-monitor diagnostics in one StateFlow for observers to collect, plus a volatile
 * foreground flag that any thread can read.
 */
package com.velvinor.hotspot.monitor

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** In-memory diagnostics state for the portal monitor. */
object PortalMonitorDiagnostics {
  @Volatile var appInForeground: Boolean = false

  private val _state = MutableStateFlow(PortalDiagnostics())
  val state: StateFlow<PortalDiagnostics> = _state.asStateFlow()

  fun publish(update: (PortalDiagnostics) -> PortalDiagnostics) {
    // The update is retried on the latest value until compareAndSet succeeds, so concurrent
    // publishes are not lost; update may run several times.
    while (true) {
      val current = _state.value
      if (_state.compareAndSet(current, update(current))) return
    }
  }

  fun clear() {
    _state.value = PortalDiagnostics()
  }
}
