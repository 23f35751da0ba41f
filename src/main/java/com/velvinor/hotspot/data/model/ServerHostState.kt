/*
 * Records a host's last-seen time, kernel and whether a reboot is pending.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * The host defaults to an empty string rather than null, and seenAt stays an unparsed string.
 */
data class ServerHostState(
    @SerializedName("host") val host: String = "",
    @SerializedName("seen_at") val seenAt: String? = null,
    @SerializedName("reboot_required") val rebootRequired: Boolean = false,
    @SerializedName("kernel") val kernel: String? = null
)
