/*
 * Builds the owner's network page menu as seven NavLine rows, each with an icon, a title, a
 * subtitle, a flag and a click action. Each row's action either calls an AuthViewModel method or
 * sets one of the three MutableState flags passed in to true. The caller owns those flags and
 * decides what they open, and nothing here sets them back to false. Only the last row, which calls
 * leaveNetworkDashboard, passes true as its fourth argument.
 */
package com.velvinor.hotspot.ui.screens.owner

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountBalance
import androidx.compose.material.icons.rounded.LocationOn
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material.icons.rounded.QueryStats
import androidx.compose.material.icons.rounded.Router
import androidx.compose.material.icons.rounded.SwapHoriz
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.velvinor.hotspot.ui.AuthViewModel

@Composable
internal fun ColumnScope.NetworkPageNavContent(viewModel: AuthViewModel, portalOpen: MutableState<Boolean>, financeOpen: MutableState<Boolean>, payoutOpen: MutableState<Boolean>) {
    NavLine(Icons.Rounded.Router, "ربط الميكروتيك", "الراديوس، ملف البوابة، راوتر إضافي", false, { viewModel.openNetworkRouterScreen() })
    // This row reuses the first row's Router icon but only raises portalOpen rather than calling
    // the view model.
    NavLine(Icons.Rounded.Router, "عنوان صفحة الدخول", "العنوان المكتوب في ملف الراوتر، وتعديله وإعادة إرساله", false, { portalOpen.value = true })
    NavLine(Icons.Rounded.LocationOn, "موقع الشبكة", "المحافظة والمناطق اللي تغطيها", false, { viewModel.openNetworkLocationScreen() })
    NavLine(Icons.Rounded.QueryStats, "استهلاك الكروت", "مين استخدم كل كرت وكم", false, { viewModel.openCardUsageBoard() })
    NavLine(Icons.Rounded.AccountBalance, "الحسابات المالية", "المستحق لك وسجل المبالغ المصروفة", false, { financeOpen.value = true })
    NavLine(Icons.Rounded.Payments, "حساب استلام الأرباح", "البنك ورقم الحساب اللي تنحول عليه أرباحك", false, { payoutOpen.value = true })
    NavLine(Icons.Rounded.SwapHoriz, "شبكاتي", "التبديل لشبكة ثانية", true, { viewModel.leaveNetworkDashboard() })
}
