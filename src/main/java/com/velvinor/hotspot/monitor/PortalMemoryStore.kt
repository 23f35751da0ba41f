package com.velvinor.hotspot.monitor

/** Pure Kotlin contract for portal memory — no Android dependency. */
interface PortalMemoryStore {
  fun keys(): Set<String>
  /**
   * Null means nothing is stored under this key.
   */
  fun read(key: String): String?
  fun write(key: String, value: String)
  fun remove(key: String)
}
