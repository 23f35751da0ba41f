package com.velvinor.hotspot.ui.screens

private val ONES = listOf("", "واحد", "اثنان", "ثلاثة", "أربعة", "خمسة", "ستة", "سبعة", "ثمانية", "تسعة")
private val TEENS = listOf("عشرة", "أحد عشر", "اثنا عشر", "ثلاثة عشر", "أربعة عشر", "خمسة عشر", "ستة عشر", "سبعة عشر", "ثمانية عشر", "تسعة عشر")
private val TENS = listOf("", "", "عشرون", "ثلاثون", "أربعون", "خمسون", "ستون", "سبعون", "ثمانون", "تسعون")
private val HUNDREDS = listOf("", "مائة", "مائتان", "ثلاثمائة", "أربعمائة", "خمسمائة", "ستمائة", "سبعمائة", "ثمانمائة", "تسعمائة")

/** The scales: one, two, three to ten, and eleven or more of each (e.g. ألف، ألفان، ثلاثة آلاف، أحد عشر ألف). */
private val SCALES = listOf(
    1_000_000_000L to listOf("مليار", "ملياران", "مليارات"),
    1_000_000L to listOf("مليون", "مليونان", "ملايين"),
    1_000L to listOf("ألف", "ألفان", "آلاف"),
)

/** A whole amount in Arabic words, its parts joined by «و»: 1,250 reads «ألف ومائتان وخمسون». */
internal fun Long.arabicWords(): String {
    if (this == 0L) return "صفر"
    if (this < 0) return "سالب " + (-this).arabicWords()
    val parts = mutableListOf<String>()
    var rest = this
    for ((scale, names) in SCALES) {
        val count = rest / scale
        rest %= scale
        when {
            count == 0L -> Unit
            count == 1L -> parts += names[0]
            count == 2L -> parts += names[1]
            count <= 10L -> parts += "${count.arabicWords()} ${names[2]}"
            else -> parts += "${count.arabicWords()} ${names[0]}"
        }
    }
    if (rest > 0) parts += below1000(rest.toInt())
    return parts.joinToString(" و")
}

private fun below1000(n: Int): String {
    val parts = mutableListOf<String>()
    if (n >= 100) parts += HUNDREDS[n / 100]
    val r = n % 100
    when {
        r == 0 -> Unit
        r < 10 -> parts += ONES[r]
        r < 20 -> parts += TEENS[r - 10]
        r % 10 == 0 -> parts += TENS[r / 10]
        else -> parts += "${ONES[r % 10]} و${TENS[r / 10]}"
    }
    return parts.joinToString(" و")
}
