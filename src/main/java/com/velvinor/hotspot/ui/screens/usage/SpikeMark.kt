package com.velvinor.hotspot.ui.screens.usage

/**
 * A marked sample on the usage chart.
 *
 * @param slot  sample index in the chart
 * @param value the sample's value
 * @param uid   the app uid tied to that sample
 */
internal data class SpikeMark(val slot: Int, val value: Long, val uid: Int)
