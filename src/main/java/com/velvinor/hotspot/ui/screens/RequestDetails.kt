/*
 * Lays out a titled block of label and value rows that describe a wallet top-up request. Every
 * value is read from one shared request state, so the block redraws when that state is replaced,
 * as submitReply does after a successful reply.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velvinor.hotspot.data.model.WalletTopupRequest

@Composable
 fun ColumnScope.RequestDetails(request : MutableState<WalletTopupRequest>) {

                                    Text("تفاصيل الطلب", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.height(8.dp))
                            // These five rows always appear, in this fixed order.
                            InfoRow("طريقة الإيداع", request.value.paymentMethodName)
                            InfoRow("رقم الحساب", request.value.accountNumber)
                            InfoRow("باسم", request.value.ownerName)
                            InfoRow("أودعت باسم", request.value.depositorName)
                            // createdAt is passed through localStamp before it is displayed.
                            InfoRow("تاريخ الطلب", request.value.createdAt.localStamp())
                            // The note and reply are optional: a null or blank value skips the row
                            // entirely instead of showing an empty one.
                            request.value.note?.takeIf { it.isNotBlank() }?.let { InfoRow("ملاحظتك", it) }
                            request.value.customerReply?.takeIf { it.isNotBlank() }?.let { InfoRow("ردّك", it) }


}
