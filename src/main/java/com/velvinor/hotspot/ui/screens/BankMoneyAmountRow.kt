/*
 * Builds the amount entry row: a currency label beside a large end-aligned numeric field. The
 * caller owns the amount text, the error message and the focus requester, and the field writes
 * filtered digits into the amount and clears the error. ThousandsTransformation changes only how
 * the digits look, so amount keeps the bare digit string.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun BankMoneyAmountRow(
    amount: MutableState<String>,
    error: MutableState<String?>,
    amountFocus: FocusRequester,
) {
    // Bottom alignment, together with the label's 8.dp bottom padding, keeps the small label near
    // the foot of the 40.sp digits.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
        Text(
            "ريال",
            modifier = Modifier.padding(bottom = 8.dp),
            color = bankViolet,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.width(8.dp))
        // Weight 1f gives this box all the width the label leaves, and the placeholder and field
        // are stacked here at the end edge.
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
            // The faint placeholder shows whenever amount is empty, including when typed input
            // such as "0" is trimmed down to nothing.
            if (amount.value.isEmpty()) {
                Text(
                    "0",
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = .20f),
                    fontSize = 40.sp,
                    fontWeight = FontWeight.Black,
                )
            }
            // Each edit goes through latinDigits, loses its leading zeros and is cut to 9
            // characters, so "00123" becomes "123".
            BasicTextField(
                value = amount.value,
                onValueChange = {
                    val clean = it.latinDigits().trimStart('0').take(9)
                    if (clean != amount.value) {
                        // State is written only when the cleaned text differs, so a keystroke that
                        // gets filtered away, such as a leading zero, leaves the amount and any
                        // shown error as they were.
                        amount.value = clean
                        error.value = null
                    }
                },
                modifier = Modifier.fillMaxWidth().focusRequester(amountFocus),
                textStyle = TextStyle(
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 40.sp,
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.End,
                ),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.NumberPassword,
                    imeAction = ImeAction.Done,
                ),
                singleLine = true,
                visualTransformation = ThousandsTransformation,
                cursorBrush = SolidColor(bankViolet),
            )
        }
    }
}
