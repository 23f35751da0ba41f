/*
 * Records download and upload bytes for one millisecond time span, summing both.
 */
package com.velvinor.hotspot.usage

data class UsageBucket(
    val startMillis: Long,
    val endMillis: Long,
    val downloadBytes: Long,
    val uploadBytes: Long,
) {
    val totalBytes: Long
        get() = downloadBytes + uploadBytes
}
