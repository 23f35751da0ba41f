package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/** رقم واتساب الدعم الفنّي. */
data class SupportContact(
    @SerializedName("whatsapp") val whatsapp: String? = null,   // null إن لم يُضبط
)
