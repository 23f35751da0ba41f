/*
 * Gson maps the JSON "networks" array into PlatformNetwork entries.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class PlatformNetworksResult(
    @SerializedName("networks") val networks: List<PlatformNetwork> = emptyList()
)
