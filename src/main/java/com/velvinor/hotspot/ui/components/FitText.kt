/*
 * Renders one line of text whose font shrinks step by step until the line fits the width it is
 * given. BoxWithConstraints supplies the maximum width. A remembered TextMeasurer then measures
 * the text off-screen, and the size is cut by 8% per try but never below minFontSize. The chosen
 * size is cached with remember, keyed on the inputs that change the measured width. It then goes
 * to a non-wrapping Text, which adds an ellipsis if the text still overflows at the floor size.
 */
package com.velvinor.hotspot.ui.components

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import kotlin.math.max

/**
 * minFontSize defaults to 60% of fontSize, so 20.sp gives a 12.sp floor.
 */
@Composable
fun FitText(
    text: String,
    fontSize: TextUnit,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontWeight: FontWeight? = null,
    minFontSize: TextUnit = (fontSize.value * .60f).sp,
    textAlign: TextAlign? = null,
    style: TextStyle = LocalTextStyle.current,
) {
    val measurer = rememberTextMeasurer()

    BoxWithConstraints(modifier = modifier) {
        // This width is in pixels and is Int.MAX_VALUE when the parent leaves width unbounded.
        val maxWidthPx = constraints.maxWidth

        val adaptedSize = remember(
            text,
            fontSize,
            fontWeight,
            maxWidthPx,
            style,
        ) {
            var currentSize = fontSize.value

            // With unbounded width nothing needs fitting, so the full fontSize is kept.
            if (maxWidthPx != Int.MAX_VALUE) {
                while (currentSize > minFontSize.value) {
                    // Measuring with softWrap off and one line gives the text's full natural
                    // width, matching how Text below lays it out.
                    val width = measurer.measure(
                        text = text,
                        style = style.copy(
                            fontSize = currentSize.sp,
                            fontWeight = fontWeight ?: style.fontWeight,
                        ),
                        softWrap = false,
                        maxLines = 1,
                    ).size.width

                    if (width <= maxWidthPx) break

                    // For example, 20 becomes 18.4, 16.93, 15.57, 14.33, 13.18, 12.13 and then
                    // 11.16, which is clamped to 12, so there are at most seven measurements
                    // before the loop stops.
                    currentSize = max(
                        minFontSize.value,
                        currentSize * .92f,
                    )
                }
            }

            currentSize
        }

        // If the text is still wider than maxWidthPx at the floor size, TextOverflow.Ellipsis cuts
        // it off.
        Text(
            text = text,
            color = color,
            fontSize = adaptedSize.sp,
            fontWeight = fontWeight,
            textAlign = textAlign,
            softWrap = false,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,

            // تثبيت metrics النص عمودياً.
            // هذا يمنع تقطيع الحروف الإنجليزية مثل J/g/y/p في العربي LTR.
            style = style.copy(
                lineHeight = (adaptedSize * 1.25f).sp,
            ),
        )
    }
}
