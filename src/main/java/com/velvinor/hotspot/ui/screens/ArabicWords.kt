package com.velvinor.hotspot.ui.screens

import com.velvinor.hotspot.util.ArabicAmount

/** A whole amount in Arabic words, its parts joined by «و»: 1,250 reads «ألف ومئتان وخمسون». */
internal fun Long.arabicWords(): String = when {
    this == 0L -> "صفر"
    this < 0 -> "سالب " + (-this).arabicWords()
    else -> ArabicAmount.words(this)
}
