/*
 * Builds the top block of a card's usage detail inside one lazy list item. It shows the card
 * username in large extra-bold text, then one muted line per holder, then a 16dp gap before the
 * next section. Each holder line joins the holder's non-blank name and phone with a middle dot, in
 * that order.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Spacer
import com.velvinor.hotspot.data.model.CardUsageDetail
import kotlin.collections.listOfNotNull
import kotlin.collections.joinToString

/** Header block: card username + holder info. */
internal class CardUsageHeaderItem(
    private val detail: CardUsageDetail,
    private val text: Color,
    private val muted: Color,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope
    ) {
        // The username comes from detail.card and is prefixed with the card label.
        Text(
            "كرت ${detail.card.username}",
            Modifier.fillMaxWidth(),
            text,
            fontSize = 18.sp,
            fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Start
        );
        Spacer(
            Modifier.height(4.dp)
        );
        val holders = detail.holders;
        // With no holders, only the title and the two spacers appear.
        for (holder in holders) {
            // Unlike the devices section, this has no fallback, so a holder whose name and phone
            // are both blank gets an empty line. phone is read with isBlank, so it is non-null
            // here, while name may be null.
            val label = listOfNotNull(
                (if (holder.name.isNullOrBlank()) null else holder.name),
                (if (holder.phone.isBlank()) null else holder.phone)
            ).joinToString(" · ");
            Text(
                label,
                Modifier.fillMaxWidth(),
                muted,
                fontSize = 13.sp,
                textAlign = TextAlign.Start
            );
        }
        Spacer(
            Modifier.height(16.dp)
        );
    }
}
