/*
 * Draws the body of one step of a wallet top-up wizard, chosen by the step number passed to invoke
 * from an AnimatedContent. The caller supplies, through the constructor, the chosen payment
 * method, the UI state, the view model, the receipt picker launcher and three MutableState
 * holders: receipt Uri, current step and a nudge counter. The composable reads that state and
 * changes it in only two ways: it calls view-model callbacks for field edits and it sets
 * step.value to 0 from the "change" row. Step 0 is the transfer instructions, step 1 attaches the
 * receipt, step 2 takes amount and depositor, and every other number shows the review.
 */
package com.velvinor.hotspot.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Notes
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.data.model.PaymentMethod
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.components.IshaarCard

/**
 * محتوى أي خطوة من خطوات معالج شحن المحفظة — يُرسم داخل AnimatedContent
 * حسب الخطوة المستهدفة.
 */
internal class WalletTopUpStepContent(
    private val methodSection: @Composable () -> Unit,
    private val chosen: PaymentMethod?,
    private val muted: Color,
    private val state: AuthUiState,
    private val brand: Color,
    private val pickReceipt: ManagedActivityResultLauncher<String, Uri?>,
    private val viewModel: AuthViewModel,
    private val receiptUri: MutableState<Uri?>,
    private val step: MutableState<Int>,
    private val topupNudge: MutableState<Int>,
) {
    /**
     * Branches on targetStep, the value handed in, and never reads step.value here, so each step's
     * body depends only on the number it was drawn for.
     */
    @Composable
    fun invoke(scope: AnimatedContentScope, targetStep: Int) {
    Column(Modifier.fillMaxWidth()) {
        when (targetStep) {
            0 -> { // ① التحويل واختيار القناة: بنك أو واتساب
                StepHeading(
                    "حوّل المبلغ إلى أحد حساباتنا",
                    "اختر البنك، انسخ رقم الحساب، وحوّل من تطبيق بنكك. بعدها شارك السند من تطبيق البنك إلى إشعار، أو اضغط «حوّلت، التالي» وأرفقه.",
                )
                // The method picker itself comes from the caller as a composable lambda, so
                // selection and its effect on chosen live outside this class.
                methodSection()

                // واتساب: الرصيد لا يُضاف تلقائياً من المحادثة، فيُنبَّه العميل للعودة
                // واختيار الحساب البنكي وإرفاق السند.
                if (chosen?.isWhatsapp == true) {
                    Spacer(Modifier.height(14.dp))
                    // Shown only when a method is chosen and its isWhatsapp is true; a null
                    // selection makes the comparison false and hides the note.
                    Text(
                        text = "أرسل السند وبيانات الإيداع عبر واتساب. لن يُضاف الرصيد " +
                            "تلقائياً من المحادثة — بعد التحويل ارجع واختر الحساب البنكي " +
                            "وأرفق السند ليُراجع ويُضاف.",
                        color = muted,
                        fontSize = 13.sp,
                        lineHeight = 22.sp,
                    )
                }
            }
            1 -> { // ② إرفاق السند
                StepHeading(
                    "أرفق سند التحويل",
                    "صورة أو PDF من تطبيق البنك. نتأكد منه ونضيف الرصيد.",
                )
                // إرفاق السند فقط هنا؛ المبلغ واسم المودع في الخطوة التالية.
                val attached = state.topupReceiptFileName ?: state.sharedReceipt?.fileName
                // The caller fills receiptUri from the picker result, so this holds the local file
                // to preview, or null.
                val localPreview = receiptUri.value
                // Held as the remember key below, so the bytes are read again only when this value
                // changes by equality.
                val sharedReceipt = state.sharedReceipt
                // بايتات السند المشارَك تُقرأ فقط عند تغيّره.
                val preview = remember(sharedReceipt) { state.sharedReceipt?.bytes() }
                // The MIME type is read fresh on every recomposition, unlike the bytes.
                val previewMime = state.sharedReceipt?.mimeType
                ReceiptDropZone(
                    fileName = attached,
                    previewUri = localPreview,
                    previewBytes = preview,
                    previewMime = previewMime,
                    brand = brand,
                    onPick = { pickReceipt.launch("*/*") },
                )
                // The confirmation depends only on a shared receipt being present, so it still
                // shows after a file is also picked, even though attached then shows the picked
                // name.
                if (state.sharedReceipt != null) {
                    Spacer(Modifier.height(10.dp))
                    Text(
                        text = "✓ تم إرفاق السند تلقائياً من تطبيق البنك",
                        color = Color(0xFF1FA35C),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // حالة قراءة السند والحقول المعبّأة منه تلقائياً.
                ReceiptReadBadge(
                    state.receiptReading,
                    state.receiptAutoFilled,
                )
                // Tapping this row sets step.value to 0, which sends the user back to the first
                // step to pick another account. The row is hidden when nothing is chosen.
                if (chosen != null) {
                    Spacer(Modifier.height(10.dp))
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(MaterialTheme.colorScheme.surface)
                            .clickable { step.value = 0 }
                            .padding(horizontal = 14.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(text = "حوّلت إلى: ", color = muted, fontSize = 13.sp)
                        // Falls back to name when displayName is null.
                        Text(
                            text = chosen.displayName ?: chosen.name,
                            modifier = Modifier.weight(1f),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        Text(text = "تغيير", color = brand, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    }
                }
                Spacer(Modifier.height(14.dp))
                // The note is optional. Each edit goes to onTopupNoteChange, and the field shows
                // state.topupNote, so text appears only after the view model updates state.
                FormField(
                    value = state.topupNote,
                    onValueChange = viewModel::onTopupNoteChange,
                    hint = "ملاحظة للإدارة (اختياري)",
                    brand = brand,
                    icon = Icons.AutoMirrored.Rounded.Notes,
                    singleLine = false,
                )
            }
            2 -> { // ③ كم حوّلت + باسم من
                // The subtitle switches to the "filled from the receipt" wording whenever
                // receiptAutoFilled has at least one entry.
                StepHeading(
                    "كم حوّلت؟ وباسم من؟",
                    if (state.receiptAutoFilled.isNotEmpty())
                        "عبّأناها لك من السند. تأكد منها وعدّل إذا فيه خطأ."
                    else
                        "اكتب المبلغ كما هو في السند، والاسم الذي أودعت به.",
                )
                Text("المبلغ", color = muted, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(6.dp))
                // The caller raises topupNudge to mark a failed attempt to continue. At 0 no error
                // is shown. Example: blank amount with nudge 0 gives isError false; once nudge
                // becomes 1, the same blank amount gives true.
                val amountNudge = topupNudge.value
                // isBlank also counts whitespace-only input such as "  " as missing.
                val amountError = state.topupAmount.isBlank()
                // حقل المبلغ يهتز عند المحاولة وهو فارغ.
                Column(modifier = shakeOn(Modifier, amountNudge, amountError)) {
                    AmountInput(
                        value = state.topupAmount,
                        onValueChange = viewModel::onTopupAmountChange,
                        accent = brand,
                        isError = amountNudge > 0 && amountError,
                    )
                }
                Spacer(Modifier.height(18.dp))
                Text("اسم المودِع", color = muted, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(6.dp))
                // The depositor field uses the same nudge counter with its own blank check, so one
                // failed attempt flags both fields together, and only the empty ones.
                FormField(
                    value = state.topupDepositorName,
                    onValueChange = viewModel::onTopupDepositorChange,
                    hint = "الاسم كما يظهر في السند",
                    brand = brand,
                    icon = Icons.Rounded.Person,
                    isError = amountNudge > 0 && state.topupDepositorName.isBlank(),
                    modifier = shakeOn(
                        Modifier,
                        amountNudge,
                        state.topupDepositorName.isBlank(),
                    ),
                )
            }
            else -> { // ④ مراجعة وإرسال
                // The else branch covers step 3 and any other value, including out-of-range
                // numbers, so every step number shows some content.
                StepHeading(
                    "راجع طلبك",
                    "تأكد من البيانات قبل الإرسال. يُراجَع الطلب ويُضاف الرصيد عادة خلال دقائق.",
                )
                IshaarCard(contentPadding = 0.dp) {
                    // ReviewSection gets the same chosen and step holders, and its result is
                    // applied to the card's receiver scope this.
                    ReviewSection(chosen, step, state)(this)
                }
            }
        }
    }
    }
}
