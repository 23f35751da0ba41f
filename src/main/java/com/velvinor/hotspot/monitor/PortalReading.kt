package com.velvinor.hotspot.monitor

/**
 * Defaults give an empty reading: no measurements, no fields, source NONE.
 */
data class PortalReading(
    val kind: PortalPageKind,
    val snapshot: PortalStatusSnapshot = PortalStatusSnapshot(),
    val source: PortalReadingSource = PortalReadingSource.NONE,
    val fields: List<PortalRawField> = emptyList(),
    /** The username the router reports as logged in. */
    val username: String? = null,
)
