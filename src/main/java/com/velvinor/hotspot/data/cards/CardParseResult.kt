package com.velvinor.hotspot.data.cards

/** نتائج التحليل — فصل صريح بين «PDF ممسوح» و«PDF فيه نص لكن بلا أكواد». */
sealed class CardParseResult {
    /**
     * Each card is a username and, where the cards carry one, a password; both no-card outcomes
     * have their own types below.
     */
    data class Success(val cards: List<Pair<String, String?>>) : CardParseResult()

    /** PDF بلا طبقة نص (ممسوح ضوئياً/صور). */
    object ScannedPdf : CardParseResult()

    /** الملف نصي/مقروء لكن لا يحوي أكواد بطاقات. */
    data class Empty(val reason: String) : CardParseResult()
}
