/*
 * Holds one network record mapped from JSON through Gson, each property bound by its
 * SerializedName to a snake_case key, with owner, readiness and controls nesting further model
 * objects.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only id, name and slug lack defaults; when built in Kotlin, status starts as "active", observed
 * as false, both lists as empty and every other field as null, so callers must handle absent
 * percentages, portal host and location names.
 */
data class PlatformNetwork(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String,
    @SerializedName("name_en") val nameEn: String? = null,
    @SerializedName("governorate_id") val governorateId: String? = null,
    @SerializedName("district_id") val districtId: String? = null,
    @SerializedName("slug") val slug: String,
    @SerializedName("status") val status: String = "active",
    @SerializedName("observed") val observed: Boolean = false,
    @SerializedName("portal_host") val portalHost: String? = null,
    @SerializedName("platform_percent") val platformPercent: Double? = null,
    @SerializedName("customer_discount_percent") val customerDiscountPercent: Double? = null,
    @SerializedName("owner") val owner: PlatformNetworkOwner? = null,
    @SerializedName("governorate_name") val governorateName: String? = null,
    @SerializedName("district_name") val districtName: String? = null,
    @SerializedName("coverage_areas") val coverageAreas: List<String> = emptyList(),
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("review_note") val reviewNote: String? = null,
    @SerializedName("similar_names") val similarNames: List<String> = emptyList(),
    @SerializedName("readiness") val readiness: NetworkReadiness? = null,
    @SerializedName("controls") val controls: NetworkControls? = null,
)
