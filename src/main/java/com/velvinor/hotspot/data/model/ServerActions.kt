package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

// Maintenance state: reboot flag, per-host states and requested actions.

data class ServerActions(
    @SerializedName("reboot_required") val rebootRequired: Boolean = false,
    @SerializedName("kernel")          val kernel: String? = null,
    @SerializedName("host_seen_at")    val hostSeenAt: String? = null,
    @SerializedName("tonight_at")      val tonightAt: String? = null,
    @SerializedName("hosts")           val hosts: List<ServerHostState> = emptyList(),
    @SerializedName("actions")         val actions: List<ServerAction> = emptyList()
)
