/*
 * Gson model pairing an unread count with an optional seen-at time string.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class FeedSeenResult(
    @SerializedName("unread_count") val unreadCount: Int = 0,
    @SerializedName("seen_at")      val seenAt: String? = null,
)
