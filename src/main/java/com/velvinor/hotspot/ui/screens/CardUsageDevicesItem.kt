/*
 * Draws the devices section of a card's usage detail as one lazy list item. It shows a section
 * heading, then one row per entry in detail.devices, then a 16dp gap before whatever follows. Each
 * row puts the formatted byte total in the brand colour at one edge and a holder label in the text
 * colour at the other. The label is built from the device's name and phone, or from its device
 * value when both are blank.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.data.model.CardUsageDetail
import kotlin.collections.listOfNotNull
import kotlin.collections.joinToString

/** "Devices that used the card" section. */
internal class CardUsageDevicesItem(
    private val text: Color,
    private val detail: CardUsageDetail,
    private val brand: Color,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope
    ) {
        CardUsageSection(
            "الأجهزة التي استخدمت الكرت", text
        );
        val devices = detail.devices;
        // An empty devices list leaves only the heading and the trailing spacer.
        for (d in devices) {
            Row(
                Modifier.fillMaxWidth().padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Bold, brand-coloured size text from formatBytesLabel, slightly smaller than the
                // label beside it.
                Text(
                    formatBytesLabel(d.totalBytes),
                    color = brand,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                );
                // weight comes from the Row scope. The spacer takes all leftover width, so the
                // size and the label sit at opposite edges however long either one is.
                Spacer(
                    Modifier.weight(1f)
                );
                // Holder name and phone, or the device itself when neither is known.
                val tail = listOfNotNull((if (d.name.isNullOrBlank()) null else d.name), if (d.phone.isNullOrBlank()) null else d.phone)
                    .joinToString(" · ")
                    .ifBlank { "جهاز ${d.device}" };
                // For example, a blank name with a non-blank phone shows just the phone, and both
                // present show name · phone.
                Text(
                    tail,
                    color = text,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium
                );
            }
        }
        Spacer(
            Modifier.height(16.dp)
        );
    }
}
