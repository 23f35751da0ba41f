/*
 * Wraps the decoded governorates list, which is empty by default.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class GovernoratesResult(
    @SerializedName("governorates") val governorates: List<Governorate> = emptyList(),
)
