/*
 * Bundles every argument of AuthTextField into one object that can be passed as a composable
 * lambda. When composed, it forwards all twenty-one fields to AuthTextField by position, in
 * declaration order.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation

/**
 * The value field is read-only, so the text handed on stays the one given at construction. Edits
 * reach the caller only through onValueChange, and showing them needs a new instance.
 */
class AuthTextFieldContent(
    val value: String,
    val onValueChange: (String) -> Unit,
    val label: String,
    val placeholder: String,
    val keyboardType: KeyboardType,
    val textColor: Color,
    val labelColor: Color,
    val borderColor: Color,
    val cursorColor: Color,
    val containerColor: Color,
    val leadingIcon: @Composable () -> Unit,
    val modifier: Modifier,
    val visualTransformation: VisualTransformation,
    val trailingIcon: @Composable (() -> Unit)?,
    val imeAction: ImeAction,
    val keyboardActions: KeyboardActions,
    val options: List<Any>,
    val onDone: () -> Unit,
    val minLines: Int,
    val maxLines: Int,
    val defaults: Int,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // trailingIcon may be null and is forwarded as is. The order here must match
        // AuthTextField's parameter order, because every argument is positional.
        AuthTextField(
            value,
            onValueChange,
            label,
            placeholder,
            keyboardType,
            textColor,
            labelColor,
            borderColor,
            cursorColor,
            containerColor,
            leadingIcon,
            modifier,
            visualTransformation,
            trailingIcon,
            imeAction,
            keyboardActions,
            options,
            onDone,
            minLines,
            maxLines,
            defaults,
        )
    }
}
