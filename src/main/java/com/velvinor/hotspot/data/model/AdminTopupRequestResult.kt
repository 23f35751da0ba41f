/*
 * Holds a single admin top-up request read from the topup_request field.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class AdminTopupRequestResult(
    @SerializedName("topup_request") val request: AdminTopupRequest = AdminTopupRequest()
)
