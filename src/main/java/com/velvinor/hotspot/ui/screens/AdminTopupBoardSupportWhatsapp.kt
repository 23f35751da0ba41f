/*
 * Loads the current support number once, keeps an editable copy next to the last server-confirmed
 * value, and enables saving only while the two differ and no save is running. Saving runs on the
 * composable's coroutine scope and calls the repository update. On success the reply's value
 * replaces both the field and the confirmed value. A null reply or an exception shows an error
 * message instead, and any edit clears the message.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.components.keepVisibleWhenTyping
import kotlinx.coroutines.launch

// Support WhatsApp number: the admin edits the number customers can contact
// from the top-up request. Input is limited to digits and '+'.
@Composable
internal fun SupportWhatsappBlock(model: AuthViewModel, brand: Color, text: Color, muted: Color) {
    val scope = rememberCoroutineScope()
    var number by remember { mutableStateOf("") }
    var saved by remember { mutableStateOf<String?>(null) }   // last server-confirmed value
    var busy by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so the load runs once when the block enters composition and not on
    // recompositions. If the map has no String under the key, saved stays null and the field stays
    // empty.
    LaunchedEffect(Unit) {
        val res = runCatching { model.platformAdminRepository.supportSettings() }
        res.onSuccess { s ->
            val n = s["support_whatsapp"] as? String
            saved = n; number = n ?: ""
        }
        res.onFailure { msg = "تعذر تحميل الرقم" }
    }

    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)) {
        Column(Modifier.fillMaxWidth().padding(14.dp)) {
            Text("رقم واتساب الإدارة", color = text, fontWeight = FontWeight.Bold, fontSize = 15.sp)
            Spacer(Modifier.height(4.dp))
            Text("يظهر للزبون كزر \"تواصل معنا واتساب\" داخل طلب الشحن، وتصله رسالة فيها رقم الطلب والمبلغ والاسم.",
                color = muted, fontSize = 12.sp, lineHeight = 19.sp)
            Spacer(Modifier.height(10.dp))
            // Characters are filtered before truncating, so pasting "+964 750-123" leaves
            // "+964750123", and the result never exceeds 16 characters.
            OutlinedTextField(value = number, onValueChange = { number = it.filter { c -> c.isDigit() || c == '+' }.take(16); msg = null },
                modifier = Modifier.keepVisibleWhenTyping().fillMaxWidth(),
                singleLine = true, label = { Text("مثال: +9647501234567") })
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                val currentSaved = saved
                // A null saved value counts as "", so an empty field with nothing saved keeps the
                // button disabled. Because busy is part of the check, the button also stays off
                // while a save is in flight.
                val dirty = !busy && number.trim() != (currentSaved ?: "")
                // busy is set before the launch, so the next recomposition disables the button and
                // a second tap cannot start a parallel update.
                Button(modifier = Modifier, onClick = {
                    busy = true
                    scope.launch {
                        val res = runCatching { model.platformAdminRepository.updateSupportSettings(number.trim()) }
                        res.onSuccess { s ->
                            if (s != null) {
                                // If the reply has no String under the key, the trimmed value that
                                // was sent is treated as the stored one.
                                val effective = (s["support_whatsapp"] as? String) ?: number.trim()
                                saved = effective; number = effective; msg = "✓ تم الحفظ"
                            } else msg = "تعذر حفظ الرقم"
                        }.onFailure { msg = "تعذر حفظ الرقم" }
                        // Runs after both success and failure, so dirty can become true again
                        // after a failed save.
                        busy = false
                    }
                }, enabled = dirty) {
                    Text("حفظ الرقم", color = MaterialTheme.colorScheme.onPrimary, fontWeight = FontWeight.ExtraBold)
                }
                msg?.let { m -> Text(m, color = brand, fontSize = 13.sp) }
            }
        }
    }
}
