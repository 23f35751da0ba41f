package com.velvinor.hotspot

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import com.velvinor.hotspot.testing.StandInApp
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start against a server it can't reach: the temporary connection error and its retry. */
@RunWith(RobolectricTestRunner::class)
class StartConnectionTest {
    @get:Rule(order = 0)
    val app = StandInApp()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @Test
    fun anUnreachableServerShowsTheErrorAndTheRetryReachesLogin() {
        app.stopBackend()
        app.launch()
        app.settle(compose) { app.shown(compose, "تعذر الاتصال بالخادم") }
        // No network config has loaded, so there is no support number to open.
        compose.onAllNodes(hasText("المساعدة") and hasClickAction())[0].performClick()
        app.settle(compose) { app.shown(compose, "التواصل عبر واتساب غير متاح حالياً") }
        compose.onAllNodes(hasText("تم") and hasClickAction())[0].performClick()
        app.startBackend()
        compose.onAllNodes(hasText("إعادة المحاولة") and hasClickAction())[0].performClick()
        app.settle(compose) { app.shown(compose, "نسيت كلمة المرور؟") }
    }
}
