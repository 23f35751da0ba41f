/*
 * Renders the point-of-sale account screen for a single network as a vertically scrolling column
 * built from shared owner-screen components. The class holds the account, its detail, the UI state
 * and several MutableState flags handed in by the caller, and its invoke method reads them on
 * every recomposition. Until both the account and its detail are present, only a progress spinner
 * and any POS error are shown. Once loaded, the screen shows the account summary, status messages,
 * the shop name and action tiles, then either the statement or the sales report. Taps call
 * AuthViewModel for navigation and purchases, or only set the renaming, depositing, printing and
 * tab flags for the caller to act on.
 */
package com.velvinor.hotspot.ui.screens.pos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AddCircle
import androidx.compose.material.icons.rounded.Autorenew
import androidx.compose.material.icons.rounded.CreditCard
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velvinor.hotspot.data.model.ResellerAccountDetail
import com.velvinor.hotspot.data.model.ResellerItem
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.screens.DetailTopBar
import com.velvinor.hotspot.ui.screens.owner.AccountHero
import com.velvinor.hotspot.ui.screens.owner.HowItWorks
import com.velvinor.hotspot.ui.screens.owner.OChip
import com.velvinor.hotspot.ui.screens.owner.OGreen
import com.velvinor.hotspot.ui.screens.owner.OSection
import com.velvinor.hotspot.ui.screens.owner.OSegmented
import com.velvinor.hotspot.ui.screens.owner.ReportBody
import com.velvinor.hotspot.ui.screens.owner.StatementCard
import com.velvinor.hotspot.ui.screens.owner.oMoney
import com.velvinor.hotspot.ui.screens.owner.oNum
import com.velvinor.hotspot.ui.screens.owner.pct

// ─── محتوى شاشة حساب نقطة البيع مع شبكة واحدة ───
internal class PosNetworkScreenContent(
    private val acct: ResellerItem?,
    private val viewModel: AuthViewModel,
    private val detail: ResellerAccountDetail?,
    private val state: AuthUiState,
    private val localError: MutableState<String?>,
    private val renaming: MutableState<Boolean>,
    private val depositing: MutableState<Boolean>,
    private val printing: MutableState<Boolean>,
    private val tab: MutableState<Int>,
) {
    /**
     * Declared as an operator so a held instance can be called like a composable function, e.g.
     * content().
     */
    @Composable
    operator fun invoke() {
      // Scroll comes before padding in the modifier chain, so the 20dp sides and 48dp bottom
      // scroll with the content instead of framing it.
      Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(top = 20.dp, bottom = 48.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
      ) {
        // The title falls back to a fixed label when the account or its network is null;
        // remember(viewModel) keeps one back-lambda across recompositions until the view model
        // changes.
        DetailTopBar(title = acct?.network?.name ?: "نقطة البيع", onBack = remember(viewModel) { { viewModel.goBack() } })
        Spacer(Modifier.height(14.dp))

        // Both values are needed below, so the whole body waits on the later of the two to arrive.
        if (acct == null || detail == null) {
          Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
          if (state.posError != null) Text(text = state.posError!!, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
        } else {
          // The same statement feeds the summary, the deposit tile's wording and the statement
          // tab.
          val st = detail.statement
          // Any status other than "active" shows the suspended text, and the home-subscription
          // margin clause is added only when subscriptionMarginPercent is non-null.
          AccountHero(
            title = "حسابك مع " + (acct.network?.name ?: "الشبكة"),
            subtitle = if (acct.status == "active") "ربحك ${pct(acct.marginPercent)} على الكروت${acct.subscriptionMarginPercent?.let { " · ${pct(it)} على الاشتراك المنزلي" } ?: ""}" else "الحساب موقوف مؤقتاً",
            balance = st.balance,
            debt = st.debt,
            viewerIsShop = true,
            entries = listOf("في محفظتك" to oMoney(state.posMe?.walletBalance)),
          )

          // Notice, POS error and local error stack in that order, each with its own spacer, so
          // absent messages leave no gap.
          if (state.notice != null) { Spacer(Modifier.height(10.dp)); OChip(text = state.notice!!, color = OGreen) }
          if (state.posError != null) { Spacer(Modifier.height(8.dp)); Text(text = state.posError!!, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
          if (localError.value != null) { Spacer(Modifier.height(8.dp)); Text(text = localError.value!!, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }

          // ── الاسم التجاري ──
          Spacer(Modifier.height(12.dp))
          // This only raises the renaming flag; nothing in this class sets it back to false.
          ShopNameRow(name = acct.shopName, onClick = remember { { renaming.value = true } })

          Spacer(Modifier.height(12.dp))
          // Both tiles take weight 1f, so they split the row width equally.
          Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            PosTile(
              title = "شراء كروت", subtitle = "بسعر الجملة، يُقيَّد على حسابك",
              onClick = remember(viewModel) { { viewModel.posBuyCards() } },
              icon = Icons.Rounded.CreditCard, modifier = Modifier.weight(1f),
            )
            PosTile(
              title = "تسديد اشتراك منزلي", subtitle = "لمشتركيك، بنسبتك",
              onClick = remember(viewModel) { { viewModel.posPaySubscription() } },
              icon = Icons.Rounded.Autorenew, modifier = Modifier.weight(1f),
            )
          }
          // Debt counts as owed only above 0.004: a debt of 0.003 gets the plain top-up wording
          // with the wallet balance, while 0.01 gets the settle-first wording with the debt
          // amount.
          Spacer(Modifier.height(12.dp))
          // ── سدّد واشحن من محفظتي: يسدّد الدين أولاً والباقي يصير رصيد ──
          PosTile(
            title = if (oNum(st.debt) > 0.004) "سدّد واشحن من محفظتي" else "اشحن رصيدي من محفظتي",
            subtitle = if (oNum(st.debt) > 0.004)
              "يسدد اللي عليك (${oMoney(st.debt)}) أولاً والباقي يصير رصيد"
            else "انقل مبلغ من محفظتك (${oMoney(state.posMe?.walletBalance)}) لرصيدك مع الشبكة",
            onClick = remember { { depositing.value = true } },
            icon = Icons.Rounded.AddCircle, modifier = Modifier.fillMaxWidth(),
          )

          Spacer(Modifier.height(12.dp))
          HowItWorks(true)

          // كشف الحساب أو تقرير المبيعات حسب التبويب المختار
          OSection(title = "حسابك", sub = "🖨 كشف للطباعة", onSub = remember { { printing.value = true } })
          // Option positions must match the check below: index 0 is the statement and index 1 is
          // the sales report.
          OSegmented(options = listOf("كشف الحساب", "تقرير المبيعات"), selected = tab.value, onSelect = remember { { index: Int -> tab.value = index } })
          Spacer(Modifier.height(12.dp))
          // Any tab value other than 0 shows the report, so an index out of range still falls back
          // to the report view.
          if (tab.value == 0) StatementCard(st, viewerIsShop = true) else ReportBody(report = detail.report, false)
        }
      }
    }
}
