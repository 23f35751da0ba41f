package com.velvinor.hotspot.monitor

/** Suspends until the monitor is woken by a wake signal. */
internal suspend fun idleWait() {
  // Returns immediately if a poke arrived since the last wait.
  PortalMonitorWake.await()
}
