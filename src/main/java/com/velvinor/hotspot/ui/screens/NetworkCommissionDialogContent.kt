/*
 * Renders the body of the commission-split dialog: a hint line, three preset chips, two percentage
 * fields, a worked example and a warning when the split is not valid. The chips and fields all
 * write into the shared platform and customer MutableState strings, which the caller owns. The
 * caller also supplies the parsed platformPercent, customerPercent and the valid flag, since this
 * class never parses the strings itself. A chip shows as selected only when both strings equal its
 * pair exactly.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.ui.components.AppTextField
import com.velvinor.hotspot.ui.screens.owner.pct

/**
 * Dialog body for the commission split. The example below uses platformPercent as the platform
 * percentage and customerPercent as the customer discount. The fields edit the raw strings in
 * platform and customer.
 */
internal class NetworkCommissionDialogContent(
    private val platformPercent: Double?,
    private val customerPercent: Double?,
    private val valid: Boolean,
    private val platform: MutableState<String>,
    private val customer: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                "نسبة من سعر الكرت. صاحب الشبكة يتنازل عن مجموع النسبتين.",
                fontSize = 13.sp,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f),
            )
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each preset pair sums to 10. A click overwrites both strings together, replacing
                // anything typed. Selection compares raw strings, so typing "5.0" or "05" leaves
                // every chip unselected.
                listOf(Pair("10", "0"), Pair("5", "5"), Pair("0", "10")).forEach {
                    (platformPreset, customerPreset) ->
                    FilterChip(
                        selected = platform.value == platformPreset && customer.value == customerPreset,
                        onClick = {
                            platform.value = platformPreset
                            customer.value = customerPreset
                        },
                        label = { NetworkCommissionChipLabel(platformPreset, customerPreset) },
                    )
                }
            }
            // The filter keeps only digits and dots, so minus signs, commas and spaces are
            // dropped. It still allows several dots, such as "1.2.3", and turning that into a
            // number is left to the code that computes platformPercent.
            AppTextField(
                value = platform.value,
                onValueChange = { platform.value = it.filter { ch -> ch.isDigit() || ch == '.' } },
                label = "نسبة المنصة %",
                keyboardType = KeyboardType.Decimal,
            )
            // The customer field uses the same filter as the platform field. Nothing here checks
            // the sum of the two fields; that result arrives only through valid.
            AppTextField(
                value = customer.value,
                onValueChange = { customer.value = it.filter { ch -> ch.isDigit() || ch == '.' } },
                label = "خصم الزبون %",
                keyboardType = KeyboardType.Decimal,
            )
            // The example appears only while both platformPercent and customerPercent are non-null.
            if (platformPercent != null && customerPercent != null) {
                // Example split for a card priced at 1000.
                val full = 1000.0
                // With platformPercent = 5 and customerPercent = 5: fee = 900, paid = 950, and the
                // platform gets 950 − 900 = 50, which is platformPercent% of the price. toInt drops
                // fractions.
                val fee = full * (1 - (platformPercent + customerPercent) / 100)
                // paid applies only the customer discount, so customerPercent = 5 gives 1000 ×
                // 0.95 = 950.
                val paid = full * (1 - customerPercent / 100)
                // Each amount is truncated separately, and the platform share is also truncated
                // after the subtraction. The extra discount line is chosen by customerPercent > 0,
                // so zero or a negative value selects the second, no-discount text.
                Text(
                    "مثال على كرت بـ 1000: الزبون يدفع ${paid.toInt()} · صاحب الشبكة ${fee.toInt()} · المنصة ${(paid - fee).toInt()}" +
                        if (customerPercent > 0) "\nويظهر للزبون «خصم ${pct(customerPercent)}»." else "\nما يظهر خصم للزبون.",
                    fontSize = 13.sp,
                    lineHeight = 20.sp,
                )
            }
            // valid is computed by the caller. This view only shows the warning and does not block
            // or change what is typed.
            if (!valid) {
                Text("المجموع لازم ما يزيد عن 50%.", fontSize = 12.sp, color = Color(0xFFFF5C7A))
            }
        }
    }
}
