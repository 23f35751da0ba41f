package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * One API request from the platform's activity log (GET /platform/activity, read as a bare
 * array). Status is the HTTP status code; the error fields, the request body and everything about
 * the caller may be absent.
 */
data class ActivityRow(
    @SerializedName("id") val id: String = "",
    @SerializedName("at") val at: String = "",
    @SerializedName("method") val method: String = "",
    @SerializedName("route") val route: String = "",
    @SerializedName("status") val status: Int = 0,
    @SerializedName("duration_ms") val durationMs: Long? = null,
    @SerializedName("kind") val kind: String = "",
    @SerializedName("user_id") val userId: String? = null,
    @SerializedName("user_name") val userName: String? = null,
    @SerializedName("network_id") val networkId: String? = null,
    @SerializedName("network_name") val networkName: String? = null,
    @SerializedName("ip") val ip: String? = null,
    @SerializedName("user_agent") val userAgent: String? = null,
    @SerializedName("app_version") val appVersion: String? = null,
    @SerializedName("error_code") val errorCode: String? = null,
    @SerializedName("error_message") val errorMessage: String? = null,
    @SerializedName("error_detail") val errorDetail: String? = null,
    @SerializedName("request_body") val requestBody: String? = null
)
