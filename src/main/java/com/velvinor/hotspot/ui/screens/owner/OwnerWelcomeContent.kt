/*
 * Shows the owner's welcome screen: four perk rows, a tinted note with a check icon, then two
 * actions that hand control to AuthViewModel. One action opens network-owner registration and the
 * other opens login. The class keeps no state of its own, and brand only tints the note background
 * and the login link. Content is an extension on ColumnScope, so it must be called inside a Column
 * that stacks these children vertically.
 */
package com.velvinor.hotspot.ui.screens.owner

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material.icons.rounded.Router
import androidx.compose.material.icons.rounded.Storefront
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.screens.AuthPerk

/** نقاط إقناع لشريك المشغّل: كيف يبيع كروت أونلاين وتصل له الأرباح. */
internal class OwnerWelcomeContent(
    private val brand: Color,
    private val viewModel: AuthViewModel
) {
    /**
     * As a member extension, Content needs an OwnerWelcomeContent receiver and a ColumnScope
     * receiver, for example with(instance) { Content() } inside a Column.
     */
    @Composable
    fun ColumnScope.Content() {
        // Perks appear in call order, so reordering these four calls reorders the list on screen.
        AuthPerk(
            Icons.Rounded.Storefront,
            "بيع كروتك أونلاين",
            "الزبون يشتري من التطبيق والكرت يوصله فوراً."
        )
        AuthPerk(
            Icons.Rounded.Payments,
            "أرباحك توصلك",
            "كل بيعة تنحسب لك، وتنحوّل لحسابك آخر الشهر."
        )
        AuthPerk(
            Icons.Rounded.NotificationsActive,
            "تنبيهات لك ولزبائنك",
            "قبل ما يخلص كرت الزبون، وقبل ما يخلص مخزونك."
        )
        AuthPerk(
            Icons.Rounded.Router,
            "ربط تلقائي بالميكروتيك",
            "تدخل بيانات الراوتر مرة وحدة، والباقي علينا."
        )
        Spacer(Modifier.height(16.dp))
        // Modifier order matters here: clip comes before background so the 0.08-alpha tint keeps
        // the 16dp rounded corners, and padding comes last so the 12dp inset sits inside the tint.
        Row(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
                .background(brand.copy(alpha = 0.08f)).padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has a null content description, so the text beside it carries the meaning.
            Icon(Icons.Rounded.Check, null, Modifier.size(20.dp), DoneGreen)
            Spacer(Modifier.width(8.dp))
            // The text is unweighted and wraps in the width left after the 20dp icon and 8dp
            // spacer.
            Text(
                "التسجيل ياخذ دقائق، وتجهز شبكتك وهي قيد المراجعة. نعتمدها لك بعد ما تكتمل.",
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.75f), fontSize = 12.5.sp, lineHeight = 19.sp
            )
        }
        Spacer(Modifier.height(18.dp))
        // Navigation happens in the view model, which keeps this composable free of screen state.
        OwnerPrimaryButton(
            text = "ابدأ تسجيل شبكتك",
            onClick = { viewModel.openNetworkOwnerRegister() }
        )
        Spacer(Modifier.height(6.dp))
        TextButton(
            onClick = viewModel::openLogin,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("عندي حساب، سجّل دخولي", color = brand, fontWeight = FontWeight.Bold)
        }
    }
}
