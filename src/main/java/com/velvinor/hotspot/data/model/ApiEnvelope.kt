/*
 * Wraps every typed response in a success flag, a nullable data payload of type T and a nullable
 * ApiError.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class ApiEnvelope<T>(
    @SerializedName("success")
    val success: Boolean = false,
    @SerializedName("data")
    val data: T? = null,
    @SerializedName("error")
    val error: ApiError? = null,
)
