package com.velvinor.hotspot.wallet

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.velvinor.hotspot.testing.StandInApp
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The wallet from MainActivity, against the backend stand-in with its seeded users. */
@RunWith(RobolectricTestRunner::class)
class WalletTest {
    @get:Rule(order = 0)
    val app = StandInApp()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private fun tap(text: String) {
        compose.onAllNodes(hasText(text, substring = true) and hasClickAction())[0].performScrollTo().performClick()
    }

    /** Signs the customer in and opens the wallet from Home's balance card. */
    private fun openWallet(c: ComposeTestRule = compose) {
        app.signIn(c, "771234501", "Customer@2024")
        app.settle(c) { app.shown(c, "رصيد المحفظة") }
        tap("رصيد المحفظة")
        app.settle(c) { app.shown(c, "شحن TP-1000") }
    }

    @Test
    fun walletShowsBalanceAccountAndTransactionsByDirection() {
        openWallet()
        app.settle(compose) { app.shown(compose, "12,500") && app.shown(compose, "10000001") }
        assert(app.shown(compose, "شحن TP-0990"))
        tap("المصروف")
        app.settle(compose) { app.shown(compose, "لا توجد عمليات بعد.") }
        assertFalse(app.shown(compose, "شحن TP-1000"))
    }
}
