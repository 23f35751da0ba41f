/*
 * Holds the admin dashboard data that Gson fills from JSON: attention counts, figures for today,
 * yesterday and the month, totals, a day series, network health, activity, and an optional live
 * section.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin makes a no-argument constructor; keys missing from the
 * JSON keep these defaults, and live stays null.
 */
data class AdminDashboard(
    @SerializedName("generated_at") val generatedAt: String? = null,
    @SerializedName("attention")    val attention: AdminAttention = AdminAttention(),
    @SerializedName("today")        val today: AdminDayFigures = AdminDayFigures(),
    @SerializedName("yesterday")    val yesterday: AdminDayFigures = AdminDayFigures(),
    @SerializedName("month")        val month: AdminDayFigures = AdminDayFigures(),
    @SerializedName("totals")       val totals: AdminTotals = AdminTotals(),
    @SerializedName("series")       val series: List<AdminSeriesDay> = emptyList(),
    @SerializedName("networks")     val networks: List<AdminNetworkHealth> = emptyList(),
    @SerializedName("activity")     val activity: List<AdminActivity> = emptyList(),
    @SerializedName("live")         val live: AdminLive? = null,
)
