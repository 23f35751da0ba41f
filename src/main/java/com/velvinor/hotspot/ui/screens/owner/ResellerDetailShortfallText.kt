package com.velvinor.hotspot.ui.screens.owner

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.data.model.AccountEntry
import com.velvinor.hotspot.data.model.ResellerItem

//  نص حوار الإلغاء: ما سيُخصم من رصيد نقطة البيع، ونقص الدين عند شحن بالدين
@Composable
internal fun ResellerDetailShortfallText(
    item: ResellerItem,
    e: AccountEntry,
) {
    // The debt-reduction clause appears only for kind "topup_debt"; every other kind gets an empty
    // suffix.
    val reflect = if (e.kind == "topup_debt") " وينقص الدين بنفس المبلغ" else ""
    Text(
        "بينقص رصيد ${shopTitle(item)} ${oMoney(e.amount)} ريال$reflect، " +
            "ويوصلها إشعار بالإلغاء. استخدمه فقط لتصحيح شحن بالغلط.",
        fontSize = 14.sp,
        lineHeight = 21.sp
    )
}
