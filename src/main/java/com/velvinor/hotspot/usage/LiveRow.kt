package com.velvinor.hotspot.usage

/**
 * One row of the live view: a UID's current activity plus what it has used in
 * this session.
 */
data class LiveRow(
    val uid: Int,
    val label: String,
    val bytesPerSecond: Long,
    val lastActiveAt: Long,    // millis of the last data movement
    val sessionBytes: Long,    // bytes used this session
    val isForeground: Boolean = false, // its screen is the one in front
) {
    /** Whole seconds since the last data movement, never negative. */
    fun idleSeconds(now: Long) = ((now - lastActiveAt) / 1000).toInt().coerceAtLeast(0)
}
