package com.velvinor.hotspot.ui.screens

/**
 * The names each finance screen uses for its numbers, worded for the owner or
 * for someone else.
 */
class FinWords(forOwner: Boolean) {
    /**
     * Every label is fixed once from forOwner at construction. Switching wording needs a new
     * FinWords.
     */
    val ownerShare = if (forOwner) "أرباحك" else "حصة المالك"
    val platformShare = if (forOwner) "عمولة المنصة" else "ربح المنصة"
    val owed = if (forOwner) "رصيدك المستحق" else "مستحق للمالك الآن"
    val owedHint = if (forOwner)
        "أرباحك اللي ما انصرفت لك بعد"
    else
        "رصيد محفظة المالك، وهو اللي تصرفه له"
    val paidOut = if (forOwner) "انصرف لك" else "صُرف للمالك"
}
