package com.velvinor.hotspot.data.model

/** WhatsApp flow payload built from an OtpStart response. */
data class OtpWhatsApp(
    val number: String,
    val text: String,
    val code: String
)
