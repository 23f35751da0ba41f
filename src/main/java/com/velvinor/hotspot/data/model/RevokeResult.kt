/*
 * Reads the number of revoked items from a JSON response's "revoked" field.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * All parameters have defaults, so revoked stays 0 when the field is absent.
 */
data class RevokeResult(
    @SerializedName("revoked") val revoked: Int = 0
)
