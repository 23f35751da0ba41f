package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/** نتيجة التحقق لإعادة تعيين كلمة المرور: {verified, reset_token, expires_in} */
data class ResetVerified(
    @SerializedName("verified")    val verified: Boolean,
    @SerializedName("reset_token") val resetToken: String,
    @SerializedName("expires_in")  val expiresIn: Long
)
