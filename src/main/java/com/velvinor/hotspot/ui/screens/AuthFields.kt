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
import androidx.compose.material.icons.rounded.CheckCircle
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalAutofill
import androidx.compose.ui.platform.LocalAutofillTree
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Pieces of the account screens (register, code, passwords): the field, the small label and the
// link under a form.

/**
 * A field of the account screens: [label] above a rounded box holding [leadingIcon], the text (or
 * [placeholder] while empty) and an optional [trailingIcon]. The border takes [borderColor] at
 * full strength while the field has focus. [options] are the [AutofillType]s under which the
 * field is offered to the system's autofill service (other entries are ignored); the keyboard's
 * Done runs [onDone] unless [keyboardActions] says otherwise. More than one line only when
 * [maxLines] asks for it. [defaults] is the default mask that decompiled callers pass along; it
 * changes nothing here.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun AuthTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String,
    keyboardType: KeyboardType,
    textColor: Color,
    labelColor: Color,
    borderColor: Color,
    cursorColor: Color,
    containerColor: Color,
    leadingIcon: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    trailingIcon: (@Composable () -> Unit)? = null,
    imeAction: ImeAction = ImeAction.Next,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    options: List<Any> = emptyList(),
    onDone: () -> Unit = {},
    minLines: Int = 1,
    maxLines: Int = 1,
    @Suppress("UNUSED_PARAMETER") defaults: Int = 0,
) {
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val currentOnValueChange by rememberUpdatedState(onValueChange)
    val autofillTypes = options.filterIsInstance<AutofillType>()
    val autofill = LocalAutofill.current
    val autofillNode = remember(autofillTypes) {
        AutofillNode(autofillTypes = autofillTypes, onFill = { currentOnValueChange(it) })
    }
    if (autofillTypes.isNotEmpty()) LocalAutofillTree.current += autofillNode
    val shape = RoundedCornerShape(18.dp)
    Column(modifier.fillMaxWidth()) {
        Text(label, Modifier.fillMaxWidth(), color = labelColor, fontSize = 14.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Start)
        Spacer(Modifier.height(8.dp))
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .onGloballyPositioned { autofillNode.boundingBox = it.boundsInWindow() }
                .onFocusChanged { focus ->
                    if (autofillTypes.isEmpty()) return@onFocusChanged
                    if (focus.isFocused) autofill?.requestAutofillForNode(autofillNode)
                    else autofill?.cancelAutofillForNode(autofillNode)
                },
            singleLine = maxLines == 1,
            minLines = minLines,
            maxLines = maxLines,
            textStyle = TextStyle(color = textColor, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Start),
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
            keyboardActions = if (keyboardActions === KeyboardActions.Default) KeyboardActions(onDone = { onDone() }) else keyboardActions,
            visualTransformation = visualTransformation,
            interactionSource = interaction,
            cursorBrush = SolidColor(cursorColor),
            decorationBox = { inner ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 56.dp)
                        .clip(shape)
                        .background(containerColor)
                        .border(if (focused) 1.5.dp else 1.dp, if (focused) borderColor else borderColor.copy(alpha = 0.35f), shape)
                        .padding(horizontal = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    leadingIcon()
                    Spacer(Modifier.width(10.dp))
                    Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                        if (value.isEmpty()) Text(placeholder, color = labelColor.copy(alpha = 0.5f), fontSize = 15.sp)
                        inner()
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

/** [AuthTextField] in the account screens' colours: brand border and cursor on the theme's surface. */
@Composable
internal fun AuthFormField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String,
    keyboardType: KeyboardType,
    leadingIcon: @Composable () -> Unit,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    trailingIcon: (@Composable () -> Unit)? = null,
    imeAction: ImeAction = ImeAction.Next,
    autofillTypes: List<AutofillType> = emptyList(),
    onDone: () -> Unit = {},
) = AuthTextField(
    value, onValueChange, label, placeholder, keyboardType,
    textColor = MaterialTheme.colorScheme.onSurface,
    labelColor = MaterialTheme.colorScheme.onSurfaceVariant,
    borderColor = AuthViolet,
    cursorColor = AuthViolet,
    containerColor = AuthViolet.copy(alpha = 0.04f),
    leadingIcon = leadingIcon,
    visualTransformation = visualTransformation,
    trailingIcon = trailingIcon,
    imeAction = imeAction,
    options = autofillTypes,
    onDone = onDone,
)

/**
 * A small rounded label: a check in [iconColor] and [text] in [textColor], over a
 * [backgroundColor] → [highlightColor] wash with a [borderColor] edge, drawn at [alpha]. Long
 * text is cut after [maxLines]. [defaults] is the default mask that decompiled callers pass
 * along; it changes nothing here.
 */
@Composable
internal fun AuthLabel(
    text: String,
    textColor: Color,
    iconColor: Color,
    borderColor: Color,
    backgroundColor: Color,
    highlightColor: Color,
    alpha: Float = 1f,
    modifier: Modifier = Modifier,
    maxLines: Int = 2,
    @Suppress("UNUSED_PARAMETER") defaults: Int = 0,
) {
    val shape = RoundedCornerShape(14.dp)
    Row(
        modifier
            .alpha(alpha)
            .clip(shape)
            .background(Brush.horizontalGradient(listOf(backgroundColor, highlightColor)))
            .border(1.dp, borderColor, shape)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Rounded.CheckCircle, contentDescription = null, tint = iconColor, modifier = Modifier.size(18.dp))
        Text(text, color = textColor, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = maxLines, overflow = TextOverflow.Ellipsis)
    }
}

/** [AuthLabel] in the brand's colours, for what a step has already settled (the number the code went to). */
@Composable
internal fun AuthDoneLabel(text: String) = AuthLabel(
    text = text,
    textColor = MaterialTheme.colorScheme.onSurface,
    iconColor = AuthMint,
    borderColor = AuthMint.copy(alpha = 0.35f),
    backgroundColor = AuthMint.copy(alpha = 0.10f),
    highlightColor = AuthAzure.copy(alpha = 0.06f),
)

/** A centred text link under a form, such as «لديك حساب؟ سجّل الدخول». */
@Composable
internal fun AuthLink(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    Text(
        text,
        Modifier
            .fillMaxWidth()
            .padding(top = 12.dp)
            .clip(RoundedCornerShape(10.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(8.dp),
        color = if (enabled) AuthViolet else MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
    )
}
