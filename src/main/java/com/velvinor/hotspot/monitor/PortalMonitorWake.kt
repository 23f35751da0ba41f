package com.velvinor.hotspot.monitor

import kotlinx.coroutines.channels.Channel

/** Wake events for the idle foreground loop. */
object PortalMonitorWake {
  /**
   * Conflated: repeated pokes collapse into one pending signal, and trySend never suspends.
   */
  private val signals = Channel<Unit>(Channel.CONFLATED)

  fun poke() {
    signals.trySend(Unit)
  }

  /** Suspends until a wake signal arrives. */
  suspend fun await() {
    signals.receive()
  }
}
