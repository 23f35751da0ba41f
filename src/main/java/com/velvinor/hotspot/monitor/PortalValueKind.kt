/*
 * Distinguishes values measured in bytes from those that are durations.
 */
package com.velvinor.hotspot.monitor

enum class PortalValueKind {
    BYTES,
    DURATION,
}
