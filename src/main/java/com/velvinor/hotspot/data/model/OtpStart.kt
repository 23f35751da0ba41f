package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only verificationId, expiresIn and resendAfter lack defaults; the WhatsApp fields may all be
 * absent.
 */
data class OtpStart(
    @SerializedName("verification_id") val verificationId: String,
    @SerializedName("expires_in") val expiresIn: Long,
    @SerializedName("resend_after") val resendAfter: Long,
    @SerializedName("message") val message: String? = null,
    // WhatsApp flow applies when channel == "whatsapp_inbound"
    @SerializedName("channel") val channel: String? = null,
    @SerializedName("whatsapp_number") val whatsappNumber: String? = null,
    @SerializedName("whatsapp_text") val whatsappText: String? = null,
    @SerializedName("code") val code: String? = null
) {
    /** Non-null only for the inbound WhatsApp flow when number and code are present. */
    fun whatsApp(): OtpWhatsApp? =
        if (channel == "whatsapp_inbound" && whatsappNumber != null && code != null)
            /**
             * A missing whatsappText falls back to the code itself, e.g. code "4821" with no text
             * gives text "4821".
             */
            OtpWhatsApp(whatsappNumber, whatsappText ?: code, code) else null
}
