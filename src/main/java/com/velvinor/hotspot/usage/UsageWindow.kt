package com.velvinor.hotspot.usage

import java.util.Calendar

/** Day boundaries of the usage figures, in the local time zone. */
object UsageWindow {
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
}
