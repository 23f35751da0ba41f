/*
 * Renders the send-reply button's content from the shared busy flag, which submitReply sets for
 * the length of one request.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
 fun RowScope.SendButtonLabel(busy : MutableState<Boolean>) {

                                // While busy is true, a 20 dp spinner replaces the bold label.
                                if (busy.value) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                        else Text("إرسال الرد", fontWeight = FontWeight.Bold )


}
