package com.velvinor.hotspot.usage

/** One app's aggregated usage (and block state) for the selected period. */
data class UsageRow(
    val uid: Int,
    val packageName: String?,
    val label: String,
    val downloadBytes: Long,
    val uploadBytes: Long,
    val isSystem: Boolean,
    val blocked: Boolean,
    /** Whether this UID is permitted to use the internet at all. */
    val canUseInternet: Boolean = true,
) {
    /**
     * Computed on each read, so it is not compared by equals or hashCode.
     */
    val totalBytes: Long get() = downloadBytes + uploadBytes
}
