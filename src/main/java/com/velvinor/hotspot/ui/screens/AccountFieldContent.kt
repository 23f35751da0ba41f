/*
 * Builds the account-number entry that sits inside a row: a faded placeholder while empty, with a
 * text field on top that accepts at most ten characters after latinDigits filtering. The number
 * and its error live in MutableState objects passed in from outside, so any holder of the same
 * objects sees each edit. Pressing the keyboard's Next action runs lookup with the current number,
 * the shake animation, the busy flag, verifiedFor and the view model.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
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
import androidx.compose.ui.unit.sp

import com.velvinor.hotspot.ui.AuthViewModel

import kotlinx.coroutines.CoroutineScope

/**
 * محتوى خانة رقم الحساب: نصّ تلميحي عند الفراغ وحقل إدخال الأرقام (بحدّ أقصى 10 أرقام).
 */
internal class AccountFieldContent(
    private val rowScope: RowScope,
    private val scope: CoroutineScope,
    private val shake: Animatable<Float, AnimationVector1D>,
    private val viewModel: AuthViewModel,
    private val accountFocus: FocusRequester,
    private val accountNo: MutableState<String>,
    private val accountError: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val verifiedFor: MutableState<String?>,
) {
    /**
     * Must be called from composition, with rowScope taken from the Row this box is placed in.
     */
    @Composable
    fun Content() {
        // weight is only defined on RowScope, so the stored rowScope is entered with `with` to let
        // the box take the row's remaining width.
        Box(
            modifier = with(rowScope) { Modifier.weight(1f) },
            contentAlignment = Alignment.CenterEnd,
        ) {
            // The placeholder and the field are stacked in the same end-aligned Box, so the hint
            // shows through the empty field and disappears once one character is in the state.
            if (accountNo.value.isEmpty()) {
                Text(
                    "32XXXX", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.25f),
                    fontSize = 24.sp, fontWeight = FontWeight.Bold, letterSpacing = 3.sp,
                )
            }
            // Each edit is run through latinDigits and cut to its first ten characters, so a
            // twelve-digit paste keeps only the first ten. An edit whose result equals the current
            // value changes neither the number nor the error.
            BasicTextField(
                value = accountNo.value,
                onValueChange = { raw: String ->
                    val digits = raw.latinDigits().take(10)
                    if (digits != accountNo.value) {
                        // value is bound to accountNo, so the field shows this filtered string and
                        // never the raw input.
                        accountNo.value = digits
                        // A real change clears the old message, so an error never stays next to a
                        // number it no longer describes.
                        accountError.value = null
                    }
                },
                modifier = Modifier.fillMaxWidth().focusRequester(accountFocus),
                textStyle = TextStyle(
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 3.sp,
                    textAlign = TextAlign.End,
                ),
                cursorBrush = SolidColor(bankViolet),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.NumberPassword,
                    imeAction = ImeAction.Next,
                ),
                keyboardActions = KeyboardActions(onNext = { lookup(scope, accountNo, accountError, shake, busy, viewModel, verifiedFor) }),
                singleLine = true,
            )
        }
    }
}
