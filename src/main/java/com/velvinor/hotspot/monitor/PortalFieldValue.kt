/*
 * Pairs a parsed value with how much its source is believed.
 */
package com.velvinor.hotspot.monitor

data class PortalFieldValue<T>(
    val value: T,
    val confidence: PortalFieldConfidence,
)
