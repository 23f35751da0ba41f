package com.velvinor.hotspot.usage

/**
 * One app's Wi-Fi traffic over some window, keyed by its Linux [uid]. A uid of -1 marks a
 * card-wide or device-wide total rather than a single app.
 */
data class AppUsage(
    val uid: Int,
    val downloadBytes: Long,
    val uploadBytes: Long,
) {
    /** Both directions together, e.g. 700 down plus 300 up gives 1000. */
    val totalBytes: Long
        get() = downloadBytes + uploadBytes
}
