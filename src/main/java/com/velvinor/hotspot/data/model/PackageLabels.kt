/*
 * Builds Arabic display labels for package data amounts and validity periods, and treats the
 * UNLIMITED unit as open-ended in both.
 */
package com.velvinor.hotspot.data.model

const val UNLIMITED_UNIT = "UNLIMITED"

fun isUnlimitedUnit(unit: String?): Boolean = unit?.trim()?.uppercase() == UNLIMITED_UNIT

fun packageDataLabel(amount: String, unit: String): String {
    if (isUnlimitedUnit(unit)) return "بيانات مفتوحة"
    var value = amount
    // Numeric amounts are normalised, so "1.50" gives "1.5" and "10.0" gives "10" rather than
    // 1E+1; non-numeric text passes through unchanged.
    amount.toBigDecimalOrNull()?.let { value = it.stripTrailingZeros().toPlainString() }
    val label = when (unit.trim().uppercase()) {
        "MB" -> "ميجابايت"
        "GB" -> "جيجابايت"
        "KB" -> "كيلوبايت"
        else -> unit
    }
    return "$value $label"
}

fun packageValidityLabel(value: Int, rawUnit: String): String {
    if (isUnlimitedUnit(rawUnit)) return "صلاحية مفتوحة"
    val label = when (rawUnit.trim().uppercase()) {
        "HOUR" -> if (value == 1) "ساعة" else "ساعات"
        "DAY" -> if (value == 1) "يوم" else "أيام"
        "WEEK" -> if (value == 1) "أسبوع" else "أسابيع"
        "MONTH" -> if (value == 1) "شهر" else "أشهر"
        else -> rawUnit
    }
    // A value of 1 leaves out the number, so 1 DAY shows only the singular label, while 3 DAY
    // shows 3 with the plural.
    return if (value == 1) "صلاحية $label" else "صلاحية $value $label"
}
