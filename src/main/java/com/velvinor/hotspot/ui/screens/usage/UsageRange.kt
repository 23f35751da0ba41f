/*
 * Holds a usage period, an all-time flag and a display label.
 */
package com.velvinor.hotspot.ui.screens.usage

import com.velvinor.hotspot.usage.UsagePeriod

private data class UsageRange(
    val period: UsagePeriod?,
    val allTime: Boolean,
    val label: String,
)
