/*
 * Describes one problem found by an integrity check, tied to a user through user_id.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only name may be null. difference is kept as a string, like the amounts in AccEntry.
 */
data class AccIssue(
    @SerializedName("user_id") val userId: String,
    @SerializedName("name") val name: String? = null,
    @SerializedName("problem") val problem: String,
    @SerializedName("difference") val difference: String,
)
