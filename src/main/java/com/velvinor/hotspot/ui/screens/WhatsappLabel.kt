/*
 * Renders the white bold label of the WhatsApp contact button from a shared, nullable contact
 * state.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
 fun RowScope.WhatsappLabel(whatsapp: MutableState<String?>) {

                            // A null or blank value shows the unavailable text. Any other string
                            // shows the contact prompt, and its format is not checked.
                            Text(
                                if (whatsapp.value.isNullOrBlank()) "التواصل عبر واتساب غير متاح حالياً" else "تواصل معنا عبر واتساب",
                                color = Color.White,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold
                            )

}
