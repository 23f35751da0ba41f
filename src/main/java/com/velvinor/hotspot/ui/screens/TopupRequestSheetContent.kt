/*
 * Renders a scrollable sheet for one wallet top-up request: a status header, a timeline and the
 * request details, then, when the request allows it, a reply form with a file attachment and a
 * send button. All editable state comes from the caller as MutableState holders. The sheet reads
 * and writes those holders directly, so the caller sees every change. Sending runs submitReply in
 * the supplied coroutine scope. The WhatsApp and hide buttons act only through whatsapp and
 * confirmDelete.
 */
package com.velvinor.hotspot.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.data.model.WalletTopupRequest
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.components.AppTopBar
import com.velvinor.hotspot.ui.components.IshaarCard
import com.velvinor.hotspot.ui.components.keepVisibleWhenTyping
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun TopupRequestSheetContent(
    onClose: () -> Unit,
    pick: ManagedActivityResultLauncher<String, Uri?>,
    scope: CoroutineScope,
    context: Context,
    viewModel: AuthViewModel,
    onChanged: () -> Unit,
    customerName: String,
    request: MutableState<WalletTopupRequest>,
    lastChecked: MutableState<Long>,
    reply: MutableState<String>,
    receipt: MutableState<Uri?>,
    busy: MutableState<Boolean>,
    message: MutableState<Pair<String, Boolean>?>,
    whatsapp: MutableState<String?>,
    confirmDelete: MutableState<Boolean>
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The subtitle is null, and so left out, when the request has no requestNumber.
        AppTopBar(
            title = "حالة طلب الشحن",
            onBack = onClose,
            subtitle = request.value.requestNumber?.let { "رقم الطلب $it" }
        )
        Spacer(Modifier.height(8.dp))

        StatusHero(request.value, lastChecked.value)

        Spacer(Modifier.height(16.dp))

        StatusTimeline(request.value)

        Spacer(Modifier.height(16.dp))

        IshaarCard {
            // RequestDetails gets the state holder itself rather than its value, unlike StatusHero
            // and StatusTimeline.
            RequestDetails(request)
        }

            // canReply gates the whole reply section, so when it is false the text field, attach
            // button and send button are all absent.
            if (request.value.canReply) {
                Spacer(Modifier.height(18.dp))

                Text(
                    "أضف المعلومات المطلوبة",
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )

                Spacer(Modifier.height(8.dp))

                // Input is cut to its first 500 characters, so pasting 620 characters keeps 500.
                OutlinedTextField(
                    value = reply.value,
                    onValueChange = {
                        reply.value = it.take(500)
                    },
                    modifier = Modifier
                        .keepVisibleWhenTyping()
                        .fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    placeholder = {
                        OutlinedFieldLabel()
                    }
                )

                Spacer(Modifier.height(8.dp))

                OutlinedButton(
                    onClick = { pick.launch("*/*") },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    OutlinedButtonContent(receipt)
                }

                Spacer(Modifier.height(8.dp))

                // Enabled only when no send is in progress and there is either non-blank text or
                // an attached file. A whitespace-only reply with no receipt keeps it disabled, and
                // the busy check stops a second send from starting mid-request.
                Button(
                    onClick = {
                        scope.launch {
                            // The holders are passed rather than their values, so submitReply
                            // reads reply and receipt as they are when the coroutine runs.
                            submitReply(busy, message, receipt, context, viewModel, request, reply, onChanged)
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp),
                    enabled = !busy.value && (reply.value.isNotBlank() || receipt.value != null)
                ) {
                    SendButtonContent(busy)
                }
            }

        // The pair carries the text and an error flag; true shows it in Red, false in Green.
        message.value?.let { (text, isError) ->
            Spacer(Modifier.height(10.dp))

            Text(
                text,
                color = if (isError) Red else Green,
                fontSize = 14.sp
            )
        }

        Spacer(Modifier.height(20.dp))

        // Disabled while whatsapp is null or blank. Each click passes the current request and
        // customer name along with the number.
        Button(
            onClick = {
                    openSupportWhatsapp(
                        context,
                        whatsapp.value,
                        request.value,
                        customerName
                    )
                },
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp),
            enabled = !whatsapp.value.isNullOrBlank(),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF25D366))
        ) {
            WhatsappButtonContent(whatsapp)
        }

        // The button only raises confirmDelete; nothing is hidden from this code directly.
        if (request.value.canHide) {
            Spacer(Modifier.height(10.dp))
            TextButton(
                onClick = {
                    confirmDelete.value = true
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                TextButtonContent()
            }
        }

        Spacer(Modifier.height(30.dp))
    }
}
