/*
 * Shows a splash layout under a transparent status bar, then after a short delay opens
 * BarcodeCaptureActivity if QrScanPrefs records an accepted EULA, or EulaActivity if not, and
 * closes itself.
 */
package com.pelsavio.qrscan.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.pelsavio.qrscan.QrScanPrefs
import com.pelsavio.qrscan.R
import java.util.Timer
import java.util.TimerTask

class SplashActivity : AppCompatActivity() {
    private val timer = Timer()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configureWindow()
        setContentView(R.layout.activity_splash)
        // The TimerTask runs on the timer's background thread after 500 ms, so navigation is
        // posted back to the UI thread. onDestroy ends the thread.
        timer.schedule(object : TimerTask() {
            override fun run() {
                scheduleNavigation()
            }
        }, 500)
    }

    override fun onDestroy() {
        // Canceling also drops a task that has not run yet, so no screen is started after this one
        // is destroyed.
        timer.cancel()
        super.onDestroy()
    }

    private fun navigateNext() {
        startActivity(
            if (QrScanPrefs.isEulaAccepted()) Intent(this, BarcodeCaptureActivity::class.java)
            else Intent(this, EulaActivity::class.java)
        )
        // Finishing keeps the splash out of the back stack, and overridePendingTransition(0, 0)
        // right after it suppresses the switch animation.
        finish()
        @Suppress("DEPRECATION")
        overridePendingTransition(0, 0)
    }

    // Transparent status bar with the layout drawn behind it
    @Suppress("DEPRECATION")
    fun configureWindow() {
        // FLAG_TRANSLUCENT_STATUS is cleared and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS added, since
        // statusBarColor takes effect only with that pairing.
        window.clearFlags(
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
        )
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT
    }

    fun scheduleNavigation() {
        runOnUiThread { navigateNext() }
    }
}
