/*
 * Holds the Gson-mapped reply that starts a network owner registration; whatsApp() turns its
 * optional fields into an OtpWhatsApp for the inbound WhatsApp channel.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class NetworkOwnerRegistrationStart(
    @SerializedName("verification_id")
    val verificationId: String,
    @SerializedName("expires_in")
    val expiresIn: Long,
    @SerializedName("resend_after")
    val resendAfter: Long,
    @SerializedName("network_slug")
    val networkSlug: String,
    @SerializedName("network_id")
    val networkId: String,
    @SerializedName("channel")
    val channel: String? = null,
    @SerializedName("whatsapp_number")
    val whatsappNumber: String? = null,
    @SerializedName("whatsapp_text")
    val whatsappText: String? = null,
    @SerializedName("code")
    val code: String? = null
) {
    /**
     * Returns null unless channel equals "whatsapp_inbound" and both number and code are non-null;
     * a null whatsappText falls back to the bare code.
     */
    fun whatsApp(): OtpWhatsApp? =
        if (channel == "whatsapp_inbound" && whatsappNumber != null && code != null) {
            OtpWhatsApp(
                number = whatsappNumber,
                text = whatsappText ?: code,
                code = code
            )
        } else null
}
