package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * خلاصة تنبيهات المدير لطلبات الشحن.
 */
data class TopupAlerts(
    // عدد الطلبات المنتظرة
    @SerializedName("waiting_count") val waitingCount: Int = 0,
    // وقت الخادم
    @SerializedName("server_time") val serverTime: String? = null,
    // الطلبات الجديدة
    @SerializedName("new_requests") val newRequests: List<TopupAlertNew> = emptyList(),
    // أحداث التنبيه
    @SerializedName("events") val events: List<AdminAlertEvent> = emptyList(),
)
