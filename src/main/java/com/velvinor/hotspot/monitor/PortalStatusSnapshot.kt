/*
 * Holds the three optional portal readings, each with its confidence; hasMeasurements reports
 * whether any was found.
 */
package com.velvinor.hotspot.monitor

data class PortalStatusSnapshot(
    val dataRemainingBytes: PortalFieldValue<Long>? = null,
    val dataUsedBytes: PortalFieldValue<Long>? = null,
    val timeRemainingSeconds: PortalFieldValue<Long>? = null,
) {
    val hasMeasurements: Boolean
        get() = dataRemainingBytes != null || dataUsedBytes != null || timeRemainingSeconds != null
}
