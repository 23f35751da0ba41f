package com.velvinor.hotspot.util

/**
 * Spells a whole number of riyals in Arabic words, currency word included, e.g. 1500 gives
 * "ألف وخمسمائة ريال". Receipts wrap the result as "فقط … لا غير"; that frame is not added here.
 */
object ArabicAmount {

    private val ONES = arrayOf(
        "", "واحد", "اثنان", "ثلاثة", "أربعة", "خمسة", "ستة", "سبعة", "ثمانية", "تسعة",
    )
    private val TEENS = arrayOf(
        "عشرة", "أحد عشر", "اثنا عشر", "ثلاثة عشر", "أربعة عشر",
        "خمسة عشر", "ستة عشر", "سبعة عشر", "ثمانية عشر", "تسعة عشر",
    )
    private val TENS = arrayOf(
        "", "", "عشرون", "ثلاثون", "أربعون", "خمسون", "ستون", "سبعون", "ثمانون", "تسعون",
    )
    private val HUNDREDS = arrayOf(
        "", "مائة", "مئتان", "ثلاثمائة", "أربعمائة", "خمسمائة", "ستمائة", "سبعمائة", "ثمانمائة", "تسعمائة",
    )

    /** A power of a thousand with its forms for one, two, three to ten, and eleven or more. */
    private class Scale(val value: Long, val one: String, val two: String, val few: String, val many: String)

    private val SCALES = listOf(
        Scale(1_000_000_000_000L, "تريليون", "تريليونان", "تريليونات", "تريليون"),
        Scale(1_000_000_000L, "مليار", "ملياران", "مليارات", "مليار"),
        Scale(1_000_000L, "مليون", "مليونان", "ملايين", "مليون"),
        Scale(1_000L, "ألف", "ألفان", "آلاف", "ألف"),
    )

    /**
     * The amount in words followed by the counted form of "ريال": 1 gives "ريال واحد", 2 gives
     * "ريالان", 3 to 10 take "ريالات" and the rest "ريال"; 0 gives "صفر ريال". A negative amount
     * is prefixed with "سالب".
     */
    fun riyals(amount: Long): String {
        if (amount < 0) return "سالب " + riyals(-(amount.coerceAtLeast(-Long.MAX_VALUE)))
        return when {
            amount == 0L -> "صفر ريال"
            amount == 1L -> "ريال واحد"
            amount == 2L -> "ريالان"
            amount % 100 in 3..10 -> words(amount) + " ريالات"
            else -> words(amount) + " ريال"
        }
    }

    /** Words for a positive number; groups are joined with "و". */
    internal fun words(n: Long): String {
        val parts = mutableListOf<String>()
        var rest = n
        for (scale in SCALES) {
            val count = rest / scale.value
            if (count > 0) {
                parts += when {
                    count == 1L -> scale.one
                    count == 2L -> scale.two
                    count % 100 in 3..10 -> words(count) + " " + scale.few
                    else -> words(count) + " " + scale.many
                }
                rest %= scale.value
            }
        }
        if (rest > 0) parts += belowThousand(rest.toInt())
        return parts.joinToString(" و")
    }

    /** Words for 1 to 999. */
    private fun belowThousand(n: Int): String {
        val parts = mutableListOf<String>()
        if (n >= 100) parts += HUNDREDS[n / 100]
        val r = n % 100
        when {
            r == 0 -> Unit
            r < 10 -> parts += ONES[r]
            r < 20 -> parts += TEENS[r - 10]
            r % 10 == 0 -> parts += TENS[r / 10]
            else -> parts += ONES[r % 10] + " و" + TENS[r / 10]
        }
        return parts.joinToString(" و")
    }
}
