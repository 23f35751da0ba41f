/*
 * Renders a network picker: a heading with a count of available networks, a search field that
 * writes into the caller-owned `query` state, and a height-capped scrolling list of the `shown`
 * networks. No filtering happens here; `shown` arrives already derived, so this body only writes
 * `query` and draws whatever list it is given. Tapping an available row reports that network
 * through `onSelect` and then clears the shared `open` flag.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velvinor.hotspot.data.model.SubscriptionNetwork
import com.velvinor.hotspot.ui.components.AppTextField

/** Picker body: search field plus a scrollable list of networks. */
@Composable
internal fun NetworkPickerContent(
    scheme: ColorScheme,
    networks: List<SubscriptionNetwork>,
    query: MutableState<String>,
    shown: List<SubscriptionNetwork>,
    selectedId: String?,
    onSelect: (SubscriptionNetwork) -> Unit,
    brand: Color,
    open: MutableState<Boolean>
) {
    Column(
        Modifier
            .statusBarsPadding()
            .padding(horizontal = 18.dp)
            .padding(top = 16.dp, bottom = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("اختر شبكتك", color = scheme.onBackground, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
        // The count is taken from the full `networks` list, not `shown`, so it stays fixed while
        // the user types; with 5 networks of which 3 are available it shows 3.
        Text(
            "${networks.count { it.available }} شبكة متاحة للاشتراك المنزلي",
            color = scheme.onBackground.copy(alpha = 0.6f),
            fontSize = 13.sp
        )
        Spacer(Modifier.height(12.dp))
        // Longer input is cut, not rejected: pasting a 50-character string stores only its first
        // 40 characters.
        AppTextField(
            query.value,
            { query.value = it.take(40) },
            "ابحث باسم الشبكة أو المنطقة"
        )
        Spacer(Modifier.height(10.dp))

        // The list grows with its content up to 460dp and then scrolls; every row is composed at
        // once rather than lazily.
        Column(
            Modifier
                .fillMaxWidth()
                .heightIn(max = 460.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The message appears only when `shown` is empty, in which case the loop below draws
            // no rows.
            if (shown.isEmpty()) {
                Text(
                    "ما لقينا شبكة بهذا الاسم.",
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 24.dp),
                    color = scheme.onBackground.copy(alpha = 0.6f),
                    textAlign = TextAlign.Center
                )
            }
            shown.forEach { network ->
                val active = network.id == selectedId
                Surface(
                    Modifier
                        .fillMaxWidth()
                        .clickable(enabled = network.available) {
                            // `onSelect` runs before `open` is set to false.
                            onSelect(network); open.value = false
                        },
                    shape = RoundedCornerShape(16.dp),
                    color = if (active) brand.copy(alpha = 0.10f) else scheme.surface,
                    border = BorderStroke(
                        1.dp,
                        if (active) brand.copy(alpha = 0.55f)
                        else scheme.outline.copy(alpha = 0.35f)
                    )
                ) {
                    NetworkRow(network, brand, active, scheme)
                }
            }
        }
    }
}
