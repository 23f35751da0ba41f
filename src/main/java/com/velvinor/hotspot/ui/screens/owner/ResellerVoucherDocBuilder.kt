/*
 * Posts a reseller voucher through viewModel.account.resellerVoucher and turns the reply into a
 * printable BankDoc. The `topup` flag, fixed at construction, picks the voucher direction.
 * Together with the entry's method, it also picks the title and wording. invoke is a suspend
 * operator, so callers write `builder(entry)` inside a coroutine. If the server call throws, no
 * document is built.
 */
package com.velvinor.hotspot.ui.screens.owner

import com.velvinor.hotspot.data.model.ResellerItem
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.screens.BankDoc
import com.velvinor.hotspot.ui.screens.BankEntry
import com.velvinor.hotspot.ui.screens.nowRows
import com.velvinor.hotspot.ui.screens.sar

//  ينفّذ سند الشحن أو القبض لنقطة البيع ثم يبني مستند الطباعة من النتيجة
internal class ResellerVoucherDocBuilder(
    private val viewModel: AuthViewModel,
    private val item: ResellerItem,
    private val topup: Boolean,
) {
    suspend operator fun invoke(entry: BankEntry): BankDoc {
        // `topup` true sends "in" and false sends "debt"; amount, method, reference and note pass
        // through unchanged.
        val r = viewModel.account.resellerVoucher(
            item.id, if (topup) "in" else "debt", entry.amount, entry.method, entry.reference, entry.note,
        )
        // The debt-method check must come before plain topup. When `topup` is false the method is
        // ignored and the title is always a receipt.
        val title = when {
            topup && entry.method == "debt" -> "سند شحن بالدين"
            topup -> "سند شحن رصيد"
            else -> "سند قبض"
        }
        val rows = buildList {
            // A missing voucher number shows as a dash, both here and as the document number
            // below.
            add("رقم السند" to (r.number ?: "—"))
            addAll(nowRows())
            add("نوع العملية" to (if (topup) "شحن رصيد نقطة بيع" else "استلام من دين نقطة بيع"))
            add("نقطة البيع" to shopTitle(item))
            // Optional fields add rows only when they are non-null, so the row count varies per
            // reseller and entry.
            item.accountNo?.let { add("رقم حسابها" to it) }
            item.phone?.let { add("الجوال" to it) }
            add(
                "طريقة الدفع" to when (entry.method) {
                    "transfer" -> "حوالة"
                    "debt" -> "بالدين"
                    else -> "نقداً"
                }
            )
            entry.reference?.let { add("المرجع" to it) }
            entry.note?.let { add("البيان" to it) }
            add("رصيدها بعد العملية" to sar(oNum(r.balance)))
            // The debt row appears only above 0.004, so 0.003 counts as settled and is hidden
            // while 0.005 is shown.
            if (oNum(r.debt) > 0.004) add("عليها لك" to sar(oNum(r.debt)))
        }
        return BankDoc(title, r.number ?: "—", entry.amount, rows = rows,
            issuer = "حساب نقاط البيع")
    }
}
