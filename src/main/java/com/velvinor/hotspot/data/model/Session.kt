package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class Session(
    @SerializedName("access_token")  val accessToken: String,
    @SerializedName("refresh_token") val refreshToken: String,
    @SerializedName("expires_in")    val expiresIn: Long,
    @SerializedName("user")          val user: UserSummary,
    /** Wall-clock seconds when this session was saved. Used by [isFreshEnoughToSkipLogin]. */
    val savedAtEpochSeconds: Long = System.currentTimeMillis() / 1000,
    /** The network the user selected at login time, or null if none. */
    val networkSlug: String? = null,
) {
    /** True iff this session was saved less than 24h before [nowSeconds]. */
    fun isFreshEnoughToSkipLogin(nowSeconds: Long = System.currentTimeMillis() / 1000): Boolean {
        val age = nowSeconds - savedAtEpochSeconds
        // 24L keeps the math in Long: 24 * 60 * 60 = 86,400 seconds. A negative age, from a clock
        // set backwards, also counts as fresh.
        return age < 24L * 60 * 60
    }
}
