package com.velvinor.hotspot.data.hotspot

/** نتيجة فحص الشبكة: هل الجهاز داخلها، وبوابة التفعيل إن وُجدت. */
data class NetworkProbeResult(
    val insideNetwork: Boolean,   // هل الجهاز داخل الشبكة؟
    val portalUrl: String? = null, // إن وُجدت بوابة قبض تحتاج فتحها
    /** المسار الذي فُحص فعلاً (نسبي أو مطلق). */
    val checkedUrl: String? = null,
    /** هل الجهاز موثَّق مسبقاً على الشبكة. */
    val alreadyAuthenticated: Boolean = false
)
