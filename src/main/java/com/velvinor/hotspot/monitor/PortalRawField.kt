package com.velvinor.hotspot.monitor

/**
 * A label and the number next to it, as the page presents them.
 */
data class PortalRawField(
    val key: String,
    val label: String,
    val kind: PortalValueKind,
    val amount: Long,
)
