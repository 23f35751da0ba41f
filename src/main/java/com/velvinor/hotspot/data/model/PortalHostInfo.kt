/*
 * Carries a portal host and the outcome of pushing a file to it, mapped from snake_case JSON keys;
 * every field may be null.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class PortalHostInfo(
    @SerializedName("portal_host") val portalHost: String? = null,
    @SerializedName("file_pushed_at") val filePushedAt: String? = null,
    @SerializedName("file_error") val fileError: String? = null,
    @SerializedName("file_ok") val fileOk: Boolean? = null
)
