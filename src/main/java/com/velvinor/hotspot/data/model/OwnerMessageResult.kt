/*
 * Gson-parsed counts of owners, networks and sent messages; any field missing from the JSON stays
 * zero.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class OwnerMessageResult(
    @SerializedName("owners") val owners: Int = 0,
    @SerializedName("networks") val networks: Int = 0,
    @SerializedName("sent") val sent: Int = 0
)
