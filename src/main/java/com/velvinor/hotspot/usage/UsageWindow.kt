package com.velvinor.hotspot.usage

import java.util.Calendar

/**
 * A time window for the usage screens: [fromMillis] inclusive to [toMillis] exclusive, split
 * into [columns] chart columns of [columnWidthMillis] each. Day boundaries follow the local
 * time zone.
 */
data class UsageWindow(
    val fromMillis: Long,
    val toMillis: Long,
    val columns: Int,
    val columnWidthMillis: Long,
) {
    /** Older name of [fromMillis]. */
    val start: Long get() = fromMillis

    /** Older name of [toMillis]. */
    val endExclusive: Long get() = toMillis

    companion object {
        private const val HOUR = 3_600_000L
        private const val DAY = 86_400_000L
        /** Longer custom ranges widen each column so the chart keeps at most this many. */
        private const val MAX_COLUMNS = 31

        /** Local midnight that starts the current day. */
        fun startOfToday(): Long = startOfDay(System.currentTimeMillis())

        /** Local midnight that starts the day containing [millis]. */
        fun startOfDay(millis: Long): Long = Calendar.getInstance().apply {
            timeInMillis = millis
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis

        /** Local midnight [n] days before today; 0 gives today's start. */
        fun startOfDaysAgo(n: Int): Long = Calendar.getInstance().apply {
            timeInMillis = startOfToday()
            add(Calendar.DAY_OF_YEAR, -n)
        }.timeInMillis

        /**
         * The window for [period]: Today in 24 hourly columns, Week (7 days) and Month (30 days)
         * in daily columns, each ending with today. Custom covers the days of [customFrom]
         * through [customTo] inclusive (today when missing); a single day is shown hourly.
         */
        fun of(period: UsagePeriod, customFrom: Long?, customTo: Long?): UsageWindow {
            val today = startOfToday()
            return when (period) {
                UsagePeriod.Today -> UsageWindow(today, today + 24 * HOUR, 24, HOUR)
                UsagePeriod.Week -> UsageWindow(startOfDaysAgo(6), today + DAY, 7, DAY)
                UsagePeriod.Month -> UsageWindow(startOfDaysAgo(29), today + DAY, 30, DAY)
                UsagePeriod.Custom -> {
                    val a = startOfDay(customFrom ?: today)
                    val b = startOfDay(customTo ?: today)
                    val from = minOf(a, b)
                    val lastDay = maxOf(a, b)
                    val days = (((lastDay - from + DAY / 2) / DAY) + 1).toInt().coerceAtLeast(1)
                    if (days == 1) {
                        UsageWindow(from, from + 24 * HOUR, 24, HOUR)
                    } else {
                        val daysPerColumn = (days + MAX_COLUMNS - 1) / MAX_COLUMNS
                        val columns = (days + daysPerColumn - 1) / daysPerColumn
                        UsageWindow(from, lastDay + DAY, columns, daysPerColumn * DAY)
                    }
                }
            }
        }
    }
}
