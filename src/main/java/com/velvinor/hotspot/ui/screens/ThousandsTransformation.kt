/*
 * Displays a string with a comma before every group of three characters counted from the right,
 * and maps cursor positions between raw and displayed text.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/** Inserts comma thousands separators into the displayed text. */
object ThousandsTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val raw = text.text
        val out = StringBuilder()
        val normalizedToTransformed = IntArray(raw.length + 1)
        raw.forEachIndexed { index, ch ->
            if (index > 0 && (raw.length - index) % 3 == 0) out.append(',')
            normalizedToTransformed[index] = out.length
            out.append(ch)
        }
        // The extra end slot maps a cursor after the last character; for "1234567" the table is
        // 0,2,3,4,6,7,8,9.
        normalizedToTransformed[raw.length] = out.length

        val mapping = object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int =
                normalizedToTransformed[offset.coerceIn(0, raw.length)]

            override fun transformedToOriginal(offset: Int): Int {
                for (index in 0..raw.length) {
                    // Picks the first raw index at or past the offset, so offsets 1 and 2 around
                    // the first comma both map to 1.
                    if (normalizedToTransformed[index] >= offset) return index
                }
                return raw.length
            }
        }
        return TransformedText(AnnotatedString(out.toString()), mapping)
    }
}
