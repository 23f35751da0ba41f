package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.AutofillNode
import androidx.compose.ui.autofill.AutofillType
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalAutofill
import androidx.compose.ui.platform.LocalAutofillTree
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Pieces of the sign-in form: the field, the button, the message above the fields and the
// divider above the register entry.

/**
 * A sign-in field: its [label] above a rounded box holding [leadingIcon], the text (or the
 * [placeholder] while empty) and an optional [trailingIcon]. The border turns into a
 * brand → blue → teal gradient while the field has focus.
 *
 * The field is offered to the system's autofill service under [autofillTypes]; when the service
 * fills it, the text goes through [onValueChange] and [onAutofill] is called after it, so the
 * caller can tell a filled value from a typed one.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun PremiumLoginField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String,
    keyboardType: KeyboardType,
    brand: Color,
    blue: Color,
    teal: Color,
    ink: Color,
    muted: Color,
    leadingIcon: @Composable () -> Unit,
    imeAction: ImeAction,
    autofillTypes: List<AutofillType>,
    onAutofill: () -> Unit,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    trailingIcon: (@Composable () -> Unit)? = null,
) {
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()

    // The autofill node outlives recompositions, so its fill callback reads the latest handlers.
    val currentOnValueChange by rememberUpdatedState(onValueChange)
    val currentOnAutofill by rememberUpdatedState(onAutofill)
    val autofill = LocalAutofill.current
    val autofillNode = remember(autofillTypes) {
        AutofillNode(
            autofillTypes = autofillTypes,
            onFill = { filled ->
                currentOnValueChange(filled)
                currentOnAutofill()
            },
        )
    }
    // Registering the same node again only replaces it under its id.
    LocalAutofillTree.current += autofillNode

    val shape = RoundedCornerShape(18.dp)
    val border = if (focused) {
        Brush.linearGradient(listOf(brand, blue, teal))
    } else {
        SolidColor(muted.copy(alpha = 0.35f))
    }

    Column(Modifier.fillMaxWidth()) {
        Text(
            text = label,
            modifier = Modifier.fillMaxWidth(),
            color = ink,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Start,
        )
        Spacer(Modifier.height(8.dp))
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .onGloballyPositioned { autofillNode.boundingBox = it.boundsInWindow() }
                .onFocusChanged { state ->
                    if (state.isFocused) {
                        autofill?.requestAutofillForNode(autofillNode)
                    } else {
                        autofill?.cancelAutofillForNode(autofillNode)
                    }
                },
            singleLine = true,
            textStyle = TextStyle(color = ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Start),
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
            keyboardActions = keyboardActions,
            visualTransformation = visualTransformation,
            interactionSource = interaction,
            cursorBrush = SolidColor(brand),
            decorationBox = { innerTextField ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 56.dp)
                        .clip(shape)
                        .background(brand.copy(alpha = if (focused) 0.06f else 0.03f))
                        .border(if (focused) 1.5.dp else 1.dp, border, shape)
                        .padding(horizontal = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    leadingIcon()
                    Spacer(Modifier.width(10.dp))
                    Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                        if (value.isEmpty()) {
                            Text(text = placeholder, color = muted.copy(alpha = 0.7f), fontSize = 15.sp)
                        }
                        innerTextField()
                    }
                    if (trailingIcon != null) {
                        Spacer(Modifier.width(6.dp))
                        trailingIcon()
                    }
                }
            },
        )
    }
}

/**
 * The sign-in button: a brand → blue gradient across the full width. While [isLoading] it shows
 * a spinner instead of its label and ignores taps, so a slow sign-in is not sent twice. The
 * account screens use it with their own [text].
 */
@Composable
internal fun PremiumLoginButton(
    isLoading: Boolean,
    brand: Color,
    blue: Color,
    onClick: () -> Unit,
    text: String = "تسجيل الدخول",
) {
    val shape = RoundedCornerShape(18.dp)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .clip(shape)
            .background(Brush.horizontalGradient(listOf(brand, blue)))
            .clickable(enabled = !isLoading, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        if (isLoading) {
            CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.White, strokeWidth = 2.5.dp)
        } else {
            Text(
                text = text,
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.ExtraBold,
            )
        }
    }
}

/**
 * Feedback above the sign-in fields: [error] in the error colour, [notice] (such as "the password
 * was changed") in the brand colour. Each shows only when it is non-null and not blank, and
 * brings its own space below it, so nothing at all is drawn when both are empty.
 */
@Composable
internal fun LoginMessage(error: String?, notice: String?, brand: Color) {
    val errorColor = MaterialTheme.colorScheme.error
    if (!error.isNullOrBlank()) {
        LoginMessageBox(error, Icons.Rounded.ErrorOutline, errorColor)
    }
    if (!notice.isNullOrBlank()) {
        LoginMessageBox(notice, Icons.Rounded.Info, brand)
    }
}

@Composable
private fun LoginMessageBox(text: String, icon: ImageVector, tone: Color) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 14.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(tone.copy(alpha = 0.10f))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(icon, contentDescription = null, tint = tone, modifier = Modifier.size(20.dp))
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = tone,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 21.sp,
            textAlign = TextAlign.Start,
        )
    }
}

/** A thin rule with «أو» in the middle, between signing in and creating an account. */
@Composable
internal fun LoginDivider(muted: Color) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.weight(1f).height(1.dp).background(muted.copy(alpha = 0.25f)))
        Text(
            text = "أو",
            modifier = Modifier.padding(horizontal = 12.dp),
            color = muted,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
        Box(Modifier.weight(1f).height(1.dp).background(muted.copy(alpha = 0.25f)))
    }
}
