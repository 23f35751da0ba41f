package com.velvinor.hotspot.nav

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A tapped push parks its destination until the signed-in app claims it. */
@RunWith(RobolectricTestRunner::class)
class DeepLinksTest {

    @Test
    fun aPushIntentParksItsDestinationUntilTaken() {
        val push = DeepLinks.intent(ApplicationProvider.getApplicationContext(), DeepLinks.TARGET_ADMIN_TOPUP, "t-17")
        DeepLinks.capture(push)
        // A plain launcher start and a push without a target leave the parked one alone.
        DeepLinks.capture(Intent(Intent.ACTION_MAIN))
        DeepLinks.capture(Intent(DeepLinks.ACTION_OPEN))
        assertEquals(DeepLinks.Destination("admin_topup", "t-17"), DeepLinks.pending.value)
        assertEquals(DeepLinks.Destination("admin_topup", "t-17"), DeepLinks.take())
        assertNull(DeepLinks.take())
    }
}
