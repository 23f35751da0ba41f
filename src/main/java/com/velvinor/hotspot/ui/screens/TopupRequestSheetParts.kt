package com.velvinor.hotspot.ui.screens

import android.net.Uri
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// The labels of the request sheet's fields and buttons, in the words of TopupRequestSheet.

/** The reply field's placeholder. */
@Composable
internal fun OutlinedFieldLabel() {
    Text("تأكيد المبلغ والتفاصيل المطلوبة")
}

/** The receipt button: adding one, or changing the one picked. */
@Composable
internal fun OutlinedButtonContent(receipt: MutableState<Uri?>) {
    Icon(Icons.Default.Image, null, Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text(if (receipt.value == null) "إضافة إيصال معدل" else "تغيير الإيصال")
}

/** The send button: a spinner while the reply is on its way. */
@Composable
internal fun SendButtonContent(busy: MutableState<Boolean>) {
    if (busy.value) {
        CircularProgressIndicator(Modifier.size(18.dp), color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp)
    } else {
        Text("إرسال ومتابعة الطلب", fontWeight = FontWeight.Bold)
    }
}

/** The support button; it is enabled only once the support number is known. */
@Composable
internal fun WhatsappButtonContent(whatsapp: MutableState<String?>) {
    Text("كلم الإدارة على واتساب", fontWeight = FontWeight.Bold)
}

/** The button that asks to remove a closed request. */
@Composable
internal fun TextButtonContent() {
    Text("حذف الطلب", color = Red, fontWeight = FontWeight.Bold)
}
