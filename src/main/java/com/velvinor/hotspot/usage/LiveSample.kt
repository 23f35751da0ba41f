package com.velvinor.hotspot.usage

/** One live speed sample across the whole device (all apps). */
data class LiveSample(
    val downloadPerSecond: Long,
    val uploadPerSecond: Long,
    /** UID of the app moving the most bytes this tick (null when idle). */
    val topUid: Int? = null,
) {
    /**
     * Sum of both directions, for example 300 down plus 100 up gives 400.
     */
    val totalPerSecond get() = downloadPerSecond + uploadPerSecond
}
