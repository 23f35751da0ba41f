package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * نتيجة تحمل رابط ملف من البوابة. اسم الحقل = مفتاح JSON.
 */
data class PortalFileUrlResult(
    @SerializedName("file_url") val fileUrl: String,
)
