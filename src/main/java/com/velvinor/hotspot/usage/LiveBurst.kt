package com.velvinor.hotspot.usage

/**
 * A finished traffic burst: a run of traffic from one UID that has ended.
 */
data class LiveBurst(
    val uid: Int,
    val label: String,
    val bytes: Long,
    val startedAt: Long,   // when the burst started
    val endedAt: Long,     // when it ended
)
