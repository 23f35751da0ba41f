package com.velvinor.hotspot.ui.screens.usage

import com.velvinor.hotspot.usage.LiveSample

/**
 * A marked sample on the usage chart.
 *
 * @param slot  sample index in the chart
 * @param value the sample's value
 * @param uid   the app uid tied to that sample
 */
internal data class SpikeMark(val slot: Int, val value: Long, val uid: Int)

/**
 * The (at most three) highest peaks of [visible] with an app behind them: samples above both
 * neighbours, each placed at its slot, which is [pad] plus its index.
 */
internal fun spikeMarks(visible: List<LiveSample>, pad: Int): List<SpikeMark> =
    visible.indices
        .filter { i ->
            val v = visible[i].totalPerSecond
            visible[i].topUid != null && v > 0L &&
                v >= (visible.getOrNull(i - 1)?.totalPerSecond ?: 0L) && v > (visible.getOrNull(i + 1)?.totalPerSecond ?: 0L)
        }
        .sortedByDescending { visible[it].totalPerSecond }
        .take(3)
        .map { i -> SpikeMark(pad + i, visible[i].totalPerSecond, visible[i].topUid!!) }
