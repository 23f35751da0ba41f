package com.velvinor.hotspot.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.UploadFile
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.data.model.PaymentMethod
import com.velvinor.hotspot.ui.components.DepositMethodCard

// The top-up wizard's own pieces, as WalletTopUpStepContent and WalletTopUpMethodSection use them.

/** A step's title and the line that explains it. */
@Composable
internal fun StepHeading(title: String, subtitle: String) {
    Text(title, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold)
    Spacer(Modifier.height(6.dp))
    Text(subtitle, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f), fontSize = 13.sp, lineHeight = 21.sp)
    Spacer(Modifier.height(16.dp))
}

/**
 * Where the receipt goes: a tap picks it; once attached it shows its name and, for an image, the
 * picture ([previewUri] picked here, or the shared file's [previewBytes]).
 */
@Composable
internal fun ReceiptDropZone(
    fileName: String?,
    previewUri: Uri?,
    previewBytes: ByteArray?,
    previewMime: String?,
    brand: Color,
    onPick: () -> Unit,
) {
    val context = LocalContext.current
    val image: Bitmap? = remember(previewUri, previewBytes) {
        runCatching {
            previewBytes?.takeIf { previewMime?.startsWith("image/") != false }
                ?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                ?: previewUri?.let { u -> context.contentResolver.openInputStream(u)?.use { BitmapFactory.decodeStream(it) } }
        }.getOrNull()
    }
    Column(
        Modifier.fillMaxWidth().heightIn(min = 140.dp).clip(RoundedCornerShape(20.dp))
            .background(brand.copy(alpha = 0.06f))
            .border(1.5.dp, brand.copy(alpha = if (fileName != null) 0.6f else 0.3f), RoundedCornerShape(20.dp))
            .clickable(onClick = onPick).padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        if (image != null) {
            Image(image.asImageBitmap(), null, Modifier.fillMaxWidth().height(160.dp).clip(RoundedCornerShape(14.dp)), contentScale = ContentScale.Fit)
            Spacer(Modifier.height(8.dp))
        } else {
            Icon(if (fileName != null) Icons.Rounded.Description else Icons.Rounded.UploadFile, null, tint = brand, modifier = Modifier.size(40.dp))
            Spacer(Modifier.height(8.dp))
        }
        Text(fileName ?: "اضغط لإرفاق السند", color = brand, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        if (fileName != null) Text("اضغط لتغييره", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f), fontSize = 12.sp)
    }
}

/** While the receipt is read: a spinner; after: which fields it filled, if any. */
@Composable
internal fun ReceiptReadBadge(reading: Boolean, autoFilled: List<String>) {
    if (!reading && autoFilled.isEmpty()) return
    Spacer(Modifier.height(10.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (reading) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp, color = bankViolet)
        else Icon(Icons.Rounded.CheckCircle, null, tint = bankOk, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(8.dp))
        val names = autoFilled.map { if (it == "amount") "المبلغ" else "اسم المودع" }
        Text(
            if (reading) "نقرأ السند…" else "عبّأنا من السند: " + names.joinToString("، "),
            fontSize = 13.sp, color = if (reading) bankViolet else bankOk, fontWeight = FontWeight.SemiBold,
        )
    }
}

/** A labelled text field in the wizard's style; [isError] reddens its border. */
@Composable
internal fun FormField(
    value: String,
    onValueChange: (String) -> Unit,
    hint: String,
    brand: Color,
    icon: ImageVector,
    singleLine: Boolean = true,
    isError: Boolean = false,
    modifier: Modifier = Modifier,
) {
    OutlinedTextField(
        value, onValueChange, modifier.fillMaxWidth(),
        placeholder = { Text(hint) }, leadingIcon = { Icon(icon, null, tint = brand) },
        singleLine = singleLine, isError = isError, shape = RoundedCornerShape(16.dp),
        colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = brand, cursorColor = brand),
    )
}

/** The amount field: digits only, the currency after it, and the field's rule when [isError]. */
@Composable
internal fun AmountInput(value: String, onValueChange: (String) -> Unit, accent: Color, isError: Boolean) {
    OutlinedTextField(
        value, onValueChange, Modifier.fillMaxWidth(),
        placeholder = { Text("0") }, suffix = { Text("ريال", color = accent, fontWeight = FontWeight.Bold) },
        singleLine = true, isError = isError, shape = RoundedCornerShape(16.dp),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        supportingText = if (isError) ({ Text("اكتب المبلغ كما هو في السند.") }) else null,
        textStyle = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Black),
        colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = accent, cursorColor = accent),
    )
}

/** Shakes [modifier]'s content each time [nudge] rises while [error] holds. */
@Composable
internal fun shakeOn(modifier: Modifier, nudge: Int, error: Boolean): Modifier {
    val shake = remember { Animatable(0f) }
    LaunchedEffect(nudge) { if (nudge > 0 && error) shake.shake() }
    return modifier.graphicsLayer { translationX = shake.value }
}

/** One line of the review: label, value, and a pencil that goes back to its step. */
@Composable
internal fun ReviewLine(label: String, value: String, multiline: Boolean, onEdit: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onEdit).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.width(92.dp), color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f), fontSize = 13.sp)
        Text(value, Modifier.weight(1f), fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = if (multiline) 4 else 1)
        Icon(Icons.Rounded.Edit, "تعديل", tint = bankViolet, modifier = Modifier.size(18.dp))
    }
}

/** A deposit method's chip above the pager: its name, filled when chosen. */
@Composable
internal fun MethodChip(method: PaymentMethod, logo: Bitmap?, selected: Boolean, onClick: () -> Unit) {
    Text(
        method.displayName ?: method.name,
        Modifier.clip(RoundedCornerShape(50))
            .background(if (selected) bankViolet else bankViolet.copy(alpha = 0.1f))
            .clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 8.dp),
        color = if (selected) Color.White else bankViolet, fontSize = 13.sp, fontWeight = FontWeight.Bold,
    )
}

/** The pager's card: the chosen method's deposit card, badged while its page is in view. */
@Composable
internal fun NavCard(
    modifier: Modifier,
    methods: List<PaymentMethod>,
    logos: Map<String, Bitmap>,
    picked: PaymentMethod,
    card1Brand: Color,
    brand: Color,
    muted: Color,
    showSelectedBadge: Boolean,
) {
    DepositMethodCard(picked, logos[picked.id], showSelectedBadge, modifier)
}

/** The name a picked file goes by, from its provider; null when it gives none. */
internal fun displayName(uri: Uri, context: Context): String? = runCatching {
    context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
        if (it.moveToFirst()) it.getString(0) else null
    }
}.getOrNull()
