/*
 * Holds the error code and message of an API response, and both may be null.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class ApiError(
    @SerializedName("code")
    val code: String? = null,
    @SerializedName("message")
    val message: String? = null,
)
