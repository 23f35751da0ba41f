package com.velvinor.hotspot.ui.screens.owner

/** Latin letters for each Arabic letter, as a network's English name is written in the router. */
private val LATIN = mapOf(
    'ا' to "a", 'أ' to "a", 'إ' to "e", 'آ' to "a", 'ء' to "", 'ئ' to "e", 'ؤ' to "o", 'ب' to "b", 'ت' to "t",
    'ث' to "th", 'ج' to "j", 'ح' to "h", 'خ' to "kh", 'د' to "d", 'ذ' to "th", 'ر' to "r", 'ز' to "z",
    'س' to "s", 'ش' to "sh", 'ص' to "s", 'ض' to "d", 'ط' to "t", 'ظ' to "z", 'ع' to "a", 'غ' to "gh",
    'ف' to "f", 'ق' to "q", 'ك' to "k", 'ل' to "l", 'م' to "m", 'ن' to "n", 'ه' to "h", 'ة' to "a",
    'و' to "w", 'ي' to "y", 'ى' to "a",
)

/**
 * The English form of an Arabic network name: each letter spelled in Latin, each word capitalised,
 * ASCII kept as typed and anything else dropped; at most 40 characters, like the field.
 */
fun transliterateNetworkName(name: String): String =
    name.trim().split(Regex("\\s+")).joinToString(" ") { word ->
        word.map { ch -> LATIN[ch] ?: if (ch.code < 128) ch.toString() else "" }.joinToString("")
            .replaceFirstChar { it.uppercaseChar() }
    }.trim().take(40)
