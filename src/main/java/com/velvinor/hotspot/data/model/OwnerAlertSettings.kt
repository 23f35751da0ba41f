/*
 * Gson-mapped owner alert preferences covering low-stock alerts, a scheduled stock report, a
 * monthly summary and delivery by app or WhatsApp.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so OwnerAlertSettings() means low-stock alerts at threshold 5, a
 * weekly report and app-only delivery.
 */
data class OwnerAlertSettings(
    @SerializedName("low_stock_enabled") val lowStockEnabled: Boolean = true,
    @SerializedName("default_threshold") val defaultThreshold: Int = 5,
    @SerializedName("stock_report") val stockReport: String = "weekly",
    @SerializedName("report_weekday") val reportWeekday: Int = 6,
    @SerializedName("report_monthday") val reportMonthday: Int = 1,
    @SerializedName("report_hour") val reportHour: Int = 9,
    @SerializedName("monthly_summary") val monthlySummary: Boolean = true,
    @SerializedName("via_app") val viaApp: Boolean = true,
    @SerializedName("via_whatsapp") val viaWhatsapp: Boolean = false,
    @SerializedName("whatsapp_phone") val whatsappPhone: String? = null
)
