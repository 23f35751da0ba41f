/*
 * Models a position as of an optional asOf value, mapped by Gson from snake_case JSON keys:
 * amounts are strings defaulting to "0", breakdown defaults to an empty list, and allTime and
 * integrity default to new instances.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class AccPosition(
    @SerializedName("as_of") val asOf: String? = null,
    @SerializedName("breakdown") val breakdown: List<AccBreak> = emptyList(),
    @SerializedName("expected_cash") val expectedCash: String = "0",
    @SerializedName("liabilities") val liabilities: String = "0",
    @SerializedName("owed_to_customers") val owedToCustomers: String = "0",
    @SerializedName("owed_to_owners") val owedToOwners: String = "0",
    @SerializedName("platform_kept") val platformKept: String = "0",
    @SerializedName("all_time") val allTime: AccAllTime = AccAllTime(),
    @SerializedName("integrity") val integrity: AccIntegrity = AccIntegrity()
)
