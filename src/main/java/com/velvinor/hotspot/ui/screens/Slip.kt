/*
 * Fixed layout sizes: CONTENT is 226 − 2 × 14 = 198 and RIGHT is 226 − 14 = 212.
 */
package com.velvinor.hotspot.ui.screens

internal object Slip {
    const val WIDTH = 226
    const val M = 14F
    const val CONTENT = WIDTH - 2 * M
    const val RIGHT = WIDTH - M
}
