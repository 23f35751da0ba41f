/*
 * Shows a modal help dialog with numbered steps, each built from one title/body pair in a fixed
 * list, and one button that closes it. The caller decides whether the dialog is shown: onDismiss
 * runs on the button press and on the dialog's own dismiss request, such as a back press or a tap
 * outside. The brand colour fills both the step number badges and the button.
 */
package com.velvinor.hotspot.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

/**
 * In each pair, the first string is the bold step title and the second is the body text. List
 * order sets the shown numbers, so inserting an entry renumbers every step after it.
 */
private val STEPS = listOf(
    "اختر البنك" to "اسحب البطاقة يمين أو يسار، أو اضغط على اسم البنك تحت البطاقة.",
    "حوّل المبلغ" to "من تطبيق بنكك حوّل المبلغ إلى رقم الحساب الظاهر في البطاقة وباسم صاحبه. تقدر تضغط \"نسخ\" لنسخ رقم الحساب.",
    "خذ السند" to "بعد التحويل احفظ صورة السند أو ملف PDF من تطبيق البنك. أسهل طريقة: اضغط \"مشاركة\" في تطبيق البنك واختر إشعار، ويتعبّى السند لحاله.",
    "عبّ البيانات" to "اكتب المبلغ اللي حوّلته بالضبط، والاسم اللي حوّلت به كما يظهر في السند.",
    "أرسل وتابع" to "اضغط إرسال طلب الشحن. الإدارة تراجع الطلب وبيوصلك إشعار أول ما ينضاف الرصيد. تقدر تتابع حالة الطلب من المحفظة.",
)

@Composable
fun DepositHelpDialog(onDismiss: () -> Unit, brand: Color) {
    // The dialog stays on screen while the caller keeps composing this function. onDismiss only
    // reports the request, so the caller must stop composing the dialog to close it.
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.surface,
        ) {
            Column(Modifier.padding(20.dp)) {
                Text("طريقة الشحن", fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
                STEPS.forEachIndexed { i, step ->
                    Row(Modifier.padding(top = 12.dp)) {
                        // The badge number is the zero-based index plus one, so the first pair
                        // shows 1 and the fifth shows 5.
                        Text(
                            text = (i + 1).toString(),
                            color = Color(0xFF0B1220),
                            fontWeight = FontWeight.ExtraBold,
                            modifier = Modifier
                                .size(22.dp)
                                .clip(CircleShape)
                                .background(brand),
                            fontSize = 12.sp,
                        )
                        Column(Modifier.padding(end = 10.dp)) {
                            Text(step.first, fontWeight = FontWeight.ExtraBold, fontSize = 13.sp)
                            // The body uses onSurfaceVariant so it reads as secondary to the title
                            // above it.
                            Text(
                                step.second,
                                fontSize = 12.sp,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
                // align here is the Column-scope modifier. It pushes the button row to the end
                // edge, which follows the layout direction.
                Row(Modifier.padding(top = 16.dp).align(Alignment.End)) {
                    Button(
                        onClick = onDismiss,
                        colors = ButtonDefaults.buttonColors(containerColor = brand, contentColor = Color(0xFF0B1220)),
                        shape = RoundedCornerShape(12.dp),
                    ) { Text("فهمت", fontWeight = FontWeight.Bold) }
                }
            }
        }
    }
}
