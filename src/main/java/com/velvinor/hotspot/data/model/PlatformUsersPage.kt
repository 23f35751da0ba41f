package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * صفحة من مستخدمي المنصّة مع رقم الصفحة والإجمالي وعدد الصفحات.
 * اسم الحقل = مفتاح JSON.
 */
data class PlatformUsersPage(
    @SerializedName("users") val users: List<PlatformUser> = emptyList(),
    @SerializedName("page") val page: Int = 1,
    @SerializedName("total") val total: Int = 0,
    @SerializedName("total_pages") val totalPages: Int = 1,
)
