package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * The answer of GET /notifications (the bell feed has its own NotificationFeedResult). A missing
 * "notifications" key gives an empty list.
 */
data class NotificationsResult(
    @SerializedName("notifications") val notifications: List<NotificationSummary> = emptyList()
)
