/*
 * Renders the admin area for top-up requests, deposit methods and alert settings, either as one
 * fixed section picked by `initialTab` or as a three-tab switcher. `state`, `viewModel` and the
 * colour values pass unchanged into the section composables, which do the actual work. The only
 * local state is the selected tab index. It lives only while the tabbed branch stays in
 * composition.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel

/**
 * Each entry pairs a status key with its Arabic label, and list order is display order. Being
 * internal, it is visible across the module.
 */
internal val FILTERS = listOf(
    StatusFilter("waiting", "بانتظار المراجعة"),
    StatusFilter("needs_information", "مطلوب معلومات"),
    StatusFilter("approved", "مقبولة"),
    StatusFilter("rejected", "مرفوضة"),
    StatusFilter("", "الكل"),
)

// Shows one section directly when initialTab names it; otherwise a tab row switches between all three.
@Composable
fun AdminTopupBoard(state: AuthUiState, viewModel: AuthViewModel, brand: Color, text: Color, muted: Color, initialTab: String? = null) {
    // Only the exact strings "requests" and "settings" pick a fixed section. Null or any other
    // value falls through to the tabbed layout.
    when (initialTab) {
        "requests" -> RequestsSection(viewModel, brand, text, muted)
        "settings" -> {
            // There is no wrapping container here, so these blocks are laid out by whatever layout
            // holds this composable. Unlike tab mode, all three settings parts stack on one
            // screen.
            SupportWhatsappBlock(viewModel, brand, text, muted)
            Spacer(Modifier.height(22.dp))
            DepositMethodsBlock(state, viewModel, brand, text, muted)
            Spacer(Modifier.height(22.dp))
            Text("تنبيهات طلبات الشحن", color = text, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.height(8.dp))
            AlertSettingsSection(brand, text, muted)
        }
        else -> {
            // Starts at 0, so the requests tab shows first. `remember` keeps the choice across
            // recompositions, but it resets to 0 if this branch leaves composition.
            var selectedTab by remember { mutableStateOf(0) }
            Row(
                Modifier.fillMaxWidth().padding(bottom = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // A title's index is the key that the `when` below matches, so reordering titles
                // means reordering those branches too.
                listOf("طلبات الشحن", "طرق الإيداع", "التنبيهات").forEachIndexed { index, title ->
                    val active = selectedTab == index
                    // `weight(1f)` gives each of the three tabs an equal share of the row width.
                    Surface(
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(12.dp),
                        color = if (active) brand else MaterialTheme.colorScheme.surface,
                        border = BorderStroke(1.dp, if (active) brand else MaterialTheme.colorScheme.outline),
                    ) {
                        // `clickable` comes before `padding`, so the tap area includes the 11dp
                        // vertical padding.
                        Text(
                            title,
                            Modifier.clickable { selectedTab = index }.padding(vertical = 11.dp),
                            color = if (active) Color.White else muted,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
            // Any index other than 0 or 1 shows alerts. With three titles, only index 2 reaches
            // it.
            when (selectedTab) {
                0 -> RequestsSection(viewModel, brand, text, muted)
                // This uses a 16dp gap between blocks, where the fixed "settings" section uses
                // 22dp.
                1 -> Column(Modifier) {
                    SupportWhatsappBlock(viewModel, brand, text, muted)
                    Spacer(Modifier.height(16.dp))
                    DepositMethodsBlock(state, viewModel, brand, text, muted)
                }
                else -> AlertSettingsSection(brand, text, muted)
            }
        }
    }
}
