/*
 * Cleans a candidate hotspot network name and returns null when the text is unusable. It rejects
 * text that holds a login or status phrase, a web address, or mostly digits, or that falls outside
 * 2 to 52 characters. The public function strips bidirectional marks, collapses a doubled string,
 * and runs the rejection checks. It then drops repeated adjacent words and a repeated half of the
 * word list, with the two private helpers doing the halving.
 */
package com.velvinor.hotspot.hotspot

private val collapsedWhitespace = Regex("")
private val webAddress = Regex("(?i)(https?://|www\\.|[a-z0-9-]+\\.(com|net|org|local))")
private val ipAddress = Regex("")

private val rejectedNetworkPhrases = listOf(
    "اسم المستخدم",
    "كلمة المرور",
    "تسجيل الدخول",
    "تسجيل خروج",
    "مرحباً بك",
    "مرحبا بك",
    "التحميل المتبقي",
    "الوقت المتبقي",
    "username",
    "password",
    "sign in",
    "log in",
    "login",
    "logout",
    "remaining",
    "connected",
)

fun sanitizeHotspotNetworkName(value: String?): String? {
    val collapsed = value
        ?.replace('\u200E', ' ')
        ?.replace('\u200F', ' ')
        ?.replace('\u202A', ' ')
        ?.replace('\u202B', ' ')
        ?.replace('\u202C', ' ')
        ?.replace(collapsedWhitespace, " ")
        ?.trim(*charArrayOf())
        ?.takeIf { it.length in 2..52 }
        ?: return null

    val deduplicated = collapseRepeatedText(collapsed)
    val lowercased = deduplicated.lowercase()
    // Matching runs on the lowercased text, so "Login Page" is rejected by "login".
    if (rejectedNetworkPhrases.any { lowercased.contains(it) }) return null
    if (webAddress.containsMatchIn(deduplicated) || ipAddress.matches(deduplicated)) return null
    // For example, "12345abc" has 5 digits against a limit of 8 × 0.6 = 4.8, so it is rejected.
    if (deduplicated.count { it.isDigit() } > deduplicated.length * 0.6) return null

    val words = deduplicated.split(*charArrayOf()).filter { it.isNotBlank() }
    if (words.size > 8) return null

    // Each word is kept only if it differs, ignoring case, from the last kept word, so "Cafe cafe
    // Net" becomes "Cafe Net".
    val withoutAdjacentRepeats = words.fold(mutableListOf<String>()) { result, word ->
        if (result.lastOrNull()?.equals(word, ignoreCase = true) != true) result += word
        result
    }
    val singleRepeatCollapsed = collapseRepeatedHalf(withoutAdjacentRepeats)
    // Joining the filtered words can change the length, so the 2 to 52 range is checked again.
    return singleRepeatCollapsed.joinToString(" ").trim().takeIf { it.length in 2..52 }
}

private fun collapseRepeatedText(value: String): String {
    // For example, "WifiWIFI" splits into "Wifi" and "WIFI", which match ignoring case, so it
    // returns "Wifi"; odd lengths are returned unchanged.
    if (value.length < 4 || value.length % 2 != 0) return value
    val half = value.length / 2
    val firstHalf = value.substring(0, half).trim()
    val secondHalf = value.substring(half).trim()
    return if (firstHalf.equals(secondHalf, ignoreCase = true)) firstHalf else value
}

private fun collapseRepeatedHalf(words: List<String>): List<String> {
    // "Home Net Home Net" becomes "Home Net", while odd word counts stay unchanged.
    if (words.size < 2 || words.size % 2 != 0) return words
    val half = words.size / 2
    val firstHalf = words.take(half)
    val secondHalf = words.drop(half)
    return if (firstHalf.zip(secondHalf).all { (first, second) -> first.equals(second, true) }) {
        firstHalf
    } else {
        words
    }
}
