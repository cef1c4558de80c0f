/*
 * Checks the first-run path. On a fresh install the splash screen starts the EULA screen.
 * Accepting there starts the scan screen and finishes the EULA screen. A second splash screen then
 * goes straight to the scan screen, which shows that the acceptance was stored.
 */
package com.pelsavio.qrscan

import android.view.View
import com.pelsavio.qrscan.activity.BarcodeCaptureActivity
import com.pelsavio.qrscan.activity.EulaActivity
import com.pelsavio.qrscan.activity.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class AppStartFlowTest {

    @Test
    fun freshInstallShowsEulaThenScanScreenAndLaterStartsSkipIt() {
        startApp()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Starting from the splash screen depends on startApp having run first, since the
        // application loads lazily.
        val toEula = awaitStarted(splash)!!
        assertEquals(EulaActivity::class.java.name, toEula.component!!.className)

        val eula = Robolectric.buildActivity(EulaActivity::class.java, toEula).setup().get()
        eula.findViewById<View>(R.id.btn_accept_eula).performClick()
        assertEquals(BarcodeCaptureActivity::class.java.name, shadowOf(eula).nextStartedActivity.component!!.className)
        assertTrue(eula.isFinishing)

        // This runs in the same application and preferences as the accept click above.
        val nextStart = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(BarcodeCaptureActivity::class.java.name, awaitStarted(nextStart)!!.component!!.className)
    }
}
