/*
 * Renders the receipt button's label from the shared receipt Uri state.
 */
package com.velvinor.hotspot.ui.screens

import android.net.Uri

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
 fun RowScope.ReceiptButtonLabel( receipt : MutableState<Uri?>) {

                                            // A null Uri shows the attach prompt, and any non-null
                                            // Uri switches to the chosen-receipt text on the next
                                            // recomposition.
                                            Text(if (receipt.value == null) "إرفاق سند جديد (اختياري)" else "تم اختيار سند جديد ✓")


}
