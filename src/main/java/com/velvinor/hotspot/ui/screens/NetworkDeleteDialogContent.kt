/*
 * Builds the scrollable body of the network-deletion dialog from an AuthUiState and a
 * NetworkDeletionPreview. Until the preview has arrived it shows only a loading line; after that
 * it lists what will be removed and what will be kept, then adds warnings only when their counts
 * or flags call for them. The confirmation text lives in a MutableState owned by the caller, so it
 * survives recomposition and whoever holds that state reads the same value. Buttons here call only
 * two view-model methods, prepareNetworkCardExport and confirmNetworkDeletion, and both are
 * disabled while networkDeletionBusy is set.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velvinor.hotspot.data.model.NetworkDeletionPreview
import com.velvinor.hotspot.data.model.PlatformNetwork
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.components.keepVisibleWhenTyping

// محتوى حوار حذف الشبكة: معاينة ما سيُحذف وما يبقى، ثم التأكيد بكتابة معرّف الشبكة.
@Composable
 fun NetworkDeleteDialogContent(
    state: AuthUiState,
    preview: NetworkDeletionPreview?,
    muted: Color,
    danger: Color,
    model: AuthViewModel,
    network: PlatformNetwork,
    typed: MutableState<String>,
) {
    // heightIn(max = 420.dp) comes before verticalScroll, so a long preview scrolls inside a
    // viewport at most 420dp tall instead of stretching the dialog.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 420.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Either condition is enough to show the loading text. If the preview is non-null but
        // networkDeletionLoading is still true, the stale preview stays hidden.
        if (state.networkDeletionLoading || preview == null) {
            Text("جارٍ فحص كل ما يتبع الشبكة…", color = muted, fontSize = 14.sp)
            // return@Column leaves only the Column's content lambda. On this path no counts, no
            // confirmation field and no buttons are composed.
            return@Column
        }
        Text(
            "سيتم حذف الشبكة وجميع بيانات الربط والخدمات التابعة لها.",
            fontSize = 15.sp, lineHeight = 21.sp, textAlign = TextAlign.Start,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(12.dp))
        // Rows run in a fixed order, each pairing a label with one field of preview.removes. The
        // second row's label presents routersLinked as a subset of the router row above it, not as
        // an extra category.
        DeleteCount("الراوترات", preview.removes.routers)
        DeleteCount("منها مربوطة الآن", preview.removes.routersLinked)
        DeleteCount("ارتباطات الخادم (SSTP)", preview.removes.serverTunnels)
        DeleteCount("تكاملات RADIUS", preview.removes.radiusIntegrations)
        DeleteCount("إعدادات الشبكة", preview.removes.networkSettings)
        DeleteCount("مفتاح تعريف البوابة", preview.removes.portalIdentitySecret)
        DeleteCount("عناوين البوابة", preview.removes.domains)
        DeleteCount("الفئات", preview.removes.packages)
        DeleteCount("كروت غير مستخدمة", preview.removes.cardsAvailable)
        DeleteCount("كروت محجوزة", preview.removes.cardsReserved)
        DeleteCount("كروت مباعة", preview.removes.cardsSold)
        DeleteCount("كروت نشطة على الراوتر", preview.removes.hotspotCards)
        DeleteCount("جلسات نشطة", preview.removes.activeSessions)
        DeleteCount("اشتراكات منزلية", preview.removes.pppoeAccounts)
        DeleteCount("حسابات إيداع خاصة بها", preview.removes.paymentMethods)
        DeleteCount("إعدادات التنبيهات", preview.removes.alertPreferences)
        DeleteCount("أجهزة مسجّلة", preview.removes.devices)
        DeleteCount("مستخدمون سيُفصلون عنها", preview.removes.usersDetached)

        Spacer(Modifier.height(14.dp))
        Text("يبقى محفوظاً:", fontSize = 14.sp, fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Start,
            modifier = Modifier.fillMaxWidth())
        // These rows read preview.keeps instead of preview.removes. They list records that remain
        // after deletion and so are not counted among the removals above.
        DeleteCount("مبيعات مكتملة", preview.keeps.completedOrders)
        DeleteCount("حركات المحفظة", preview.keeps.walletTransactions)
        DeleteCount("طلبات الشحن", preview.keeps.topupRequests)
        Text("سجل المبيعات والمحاسبة يبقى في التقارير باسم الشبكة كما كان.",
            fontSize = 13.sp, lineHeight = 18.sp, color = muted,
            textAlign = TextAlign.Start,
            modifier = Modifier.fillMaxWidth())

        // The warning appears only for a positive count. For example, a count of 3 puts "3" into
        // the danger-coloured message saying those pending requests will be rejected
        // automatically.
        if (preview.blocks.pendingTopupRequests > 0) {
            Spacer(Modifier.height(10.dp))
            Text(
                "يوجد ${preview.blocks.pendingTopupRequests} طلب شحن قيد المراجعة، " +
                    "وسيُرفض تلقائياً لأنه لن يمكن البت فيه بعد الحذف.",
                fontSize = 13.sp, lineHeight = 19.sp, color = danger,
                textAlign = TextAlign.Start,
                modifier = Modifier.fillMaxWidth(),
            )
        }

        // كروت لم تُبع: نعرض خيار تصديرها قبل الحذف.
        if (preview.cardsAtRisk > 0) {
            // This block is composed only when preview.cardsAtRisk is positive, so with zero
            // unsold cards no export option appears.
            Spacer(Modifier.height(14.dp))
            Text(
                "توجد كروت مرتبطة بهذه الشبكة (${preview.cardsAtRisk} كرت غير مباع).",
                fontSize = 14.sp, fontWeight = FontWeight.Bold, color = danger,
                textAlign = TextAlign.Start, modifier = Modifier.fillMaxWidth(),
            )
            Text(
                "هل تريد تصدير الكروت قبل حذف الشبكة؟ بياناتها لا توجد في مكان آخر.",
                fontSize = 13.sp, lineHeight = 19.sp, color = muted,
                textAlign = TextAlign.Start, modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(4.dp))
            // The export call takes no arguments. It relies on state already held by the view
            // model and cannot be started while the busy flag is set.
            TextButton(
                onClick = { model.prepareNetworkCardExport() },
                enabled = !state.networkDeletionBusy,
            ) { Text("تصدير الكروت الآن") }
        }

        Spacer(Modifier.height(16.dp))
        // The required text is shown here and again as the field's placeholder, so the user sees
        // it both above and inside the empty field.
        Text(
            "للتأكيد اكتب معرّف الشبكة: ${network.slug}",
            fontSize = 14.sp, textAlign = TextAlign.Start,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(6.dp))
        // Each keystroke is stored raw, with no trimming or comparison against the slug. Matching
        // is left to whoever reads typed.value.
        OutlinedTextField(
            value = typed.value,
            onValueChange = { typed.value = it },
            modifier = Modifier.keepVisibleWhenTyping().fillMaxWidth(),
            singleLine = true,
            placeholder = { Text(network.slug) },
        )

        // تعذّر إلغاء الارتباط على الخادم: نسمح بالمتابعة مع الإقرار بأن الارتباط قد يبقى هناك.
        if (state.networkDeletionIntegrationFailed) {
            // This block is composed only when networkDeletionIntegrationFailed is set, and it is
            // the only place in this content that calls confirmNetworkDeletion.
            Spacer(Modifier.height(12.dp))
            Text(
                "لم يُحذف شيء. تعذر الوصول إلى الخادم لإلغاء ارتباط الشبكة به. " +
                    "إن تابعت الآن فقد يبقى الارتباط قائماً على الخادم ويجب إزالته يدوياً.",
                fontSize = 13.sp, lineHeight = 19.sp, color = danger,
                textAlign = TextAlign.Start, modifier = Modifier.fillMaxWidth(),
            )
            // The call passes the current typed text unchanged plus a literal true. It is disabled
            // while the busy flag is set, so it cannot be fired again during an operation in
            // progress.
            TextButton(
                onClick = { model.confirmNetworkDeletion(typed.value, true) },
                enabled = !state.networkDeletionBusy,
            ) {
                Text(
                    "حذف الشبكة رغم ذلك",
                    color = danger, fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
