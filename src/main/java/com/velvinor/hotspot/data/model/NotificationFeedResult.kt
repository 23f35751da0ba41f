/*
 * Gson-mapped notification feed: FeedItem entries, an unread count defaulting to zero, and an
 * optional seen_at string.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class NotificationFeedResult(
    @SerializedName("items")
    val items: List<FeedItem> = emptyList(),
    @SerializedName("unread_count")
    val unreadCount: Int = 0,
    @SerializedName("seen_at")
    val seenAt: String? = null
)
