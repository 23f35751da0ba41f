/*
 * Renders the amount-entry row of a transfer form: a currency label beside a large end-aligned
 * number field whose text lives in a MutableState owned by the caller. Each keystroke is filtered
 * into a plain digit string before it is stored. Any stored change also clears the shared amount
 * error state, so an error message goes away as soon as the user edits the amount. A faint "0"
 * placeholder is drawn under the field while the stored text is empty, and focus is driven from
 * outside through the supplied FocusRequester.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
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

/**
 * Implements a composable function type, so an instance can be passed or invoked wherever a
 * no-argument composable lambda is expected; all three constructor values are shared with the
 * caller, which reads the amount and sets errors.
 */
private class TransferAmountRow(
    private val amountFocus: FocusRequester,
    private val amount: MutableState<String>,
    private val amountError: MutableState<String?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
                    // Amount: currency label followed by an end-aligned number field.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.Bottom,
                    ) {
                        // The bottom padding lifts the 17sp label off the bottom edge that the Row
                        // aligns to, so it sits nearer the line of the 40sp digits.
                        Text(
                            text = "ريال",
                            color = bankViolet,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(bottom = 8.dp),
                        )
                        Spacer(Modifier.width(8.dp))
                        // weight(1f) gives the field all the row width left after the label and
                        // spacer, and CenterEnd keeps both the placeholder and the digits against
                        // the trailing edge.
                        Box(
                            modifier = Modifier.weight(1f),
                            contentAlignment = Alignment.CenterEnd,
                        ) {
                            // The delegated read subscribes this scope to the amount state, so a
                            // value written from elsewhere recomposes both the field and the
                            // placeholder.
                            val amt by amount
                            // The placeholder comes first in the Box, so the field is drawn on top
                            // of it; both use the same size and alignment, so the grey "0" stands
                            // where the first digit will appear.
                            if (amt.isEmpty()) {
                                Text(
                                    text = "0",
                                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.2f),
                                    fontSize = 40.sp,
                                    fontWeight = FontWeight.Black,
                                )
                            }
                            // The field shows only what is stored in amount, so an edit the filter
                            // rejects is dropped because value stays amt; ThousandsTransformation
                            // changes only the displayed text, so amount holds bare digits.
                            BasicTextField(
                                value = amt,
                                onValueChange = remember {
                                    { v: String ->
                                        // Latin digits only, no leading zeros, at most 9 digits
                                        val digits = v.latinDigits().trimStart('0').take(9)
                                        // Worked cases: "0012" becomes "12", "1234567890" becomes
                                        // "123456789", and "000" becomes "", which brings the
                                        // placeholder back. Typing "0" into an empty field yields
                                        // "" again, so nothing is written and the current error
                                        // stays shown.
                                        if (digits != amount.value) {
                                            amount.value = digits
                                            // Every accepted change clears the error, so a stale
                                            // validation message never remains beside edited
                                            // input.
                                            amountError.value = null
                                        }
                                    }
                                },
                                singleLine = true,
                                visualTransformation = ThousandsTransformation,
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
                                cursorBrush = SolidColor(bankViolet),
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .focusRequester(amountFocus),
                            )
                        }
                    }
    }
}
