/*
 * Opens the result screen for a scanned link while a local rating service runs on the port the app
 * is configured to use. It waits until the check ends, then checks the status line, its colour,
 * the buttons and the row saved to history. Each scan starts its service before the screen and
 * stops it in finally, so the next test can bind the same port. History is cleared before each
 * test, so any saved row can signal a finished check.
 */
package com.pelsavio.qrscan.urlcheck

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.pelsavio.qrscan.R
import com.pelsavio.qrscan.activity.ResultActivity
import com.pelsavio.qrscan.db.QrDbHelper
import com.pelsavio.qrscan.awaitValue
import com.pelsavio.qrscan.startApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowDialog
import ratingserver.RatingServer
import java.net.InetAddress
import java.net.ServerSocket

/** The result screen for a scanned link, with the rating stand-in on the app's configured address. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class UrlCheckScreenTest {

    @Before
    fun setUp() {
        startApp()
        QrDbHelper.instance.clearAll()
    }

    // Each starts a rating service on the app's configured address and gives back how to stop it.
    private val ratingService = { val s = RatingServer.start(RatingServer.DEFAULT_PORT, RatingServer.DEFAULT_RATINGS); { s.stop() } }
    /**
     * Starts nothing, so the app's connection is refused; the test below expects that to end as
     * Unverified.
     */
    private val noService = { {} }
    // Takes connections (the system queues them) but never answers.
    private val silentService = { val s = ServerSocket(RatingServer.DEFAULT_PORT, 50, InetAddress.getLoopbackAddress()); { s.close() } }

    // Opens the result screen as the scan screen does for a URL code, and waits until done (by
    // default: the check's outcome is saved to history).
    private fun scan(url: String, service: () -> () -> Unit, done: (ResultActivity) -> Boolean = { QrDbHelper.instance.queryAll() != null }): ResultActivity {
        // The service starts before the screen so the check can reach it, and stop runs in finally
        // even when the wait fails.
        val stop = service()
        try {
            // The extras mirror what the scan screen passes; barcode_value_format 8 reappears as
            // the saved row's code checked in assertStatus.
            val intent = Intent(startApp(), ResultActivity::class.java)
                .putExtra("barcode_raw_value", url).putExtra("barcode_display_value", url)
                .putExtra("barcode_value_format", 8).putExtra("barcode_format", 256).putExtra("screenWidth", 1080)
            val activity = Robolectric.buildActivity(ResultActivity::class.java, intent).setup().get()
            // 7000 ms leaves room beyond the five-second limit that the slow-service test waits
            // out.
            awaitValue(7000) { activity.takeIf(done) }
            return activity
        } finally {
            stop()
        }
    }

    private fun ResultActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun assertStatus(a: ResultActivity, status: Int, color: Int?, saved: String?) {
        assertEquals(a.getString(status), a.text(R.id.tv_result_status))
        // Readable: the status line ends above the message.
        shadowOf(Looper.getMainLooper()).idle()
        val message = a.findViewById<View>(R.id.container_message_result)
        // Either the message is hidden or the status view ends at or above its top, so the two
        // never overlap.
        assertTrue(message.visibility != View.VISIBLE || a.findViewById<View>(R.id.tv_result_status).bottom <= message.top)
        // With no saved status, history must be empty and the check stops here.
        if (saved == null) return assertNull(QrDbHelper.instance.queryAll())
        if (color != null) assertEquals(a.getColor(color), a.findViewById<TextView>(R.id.tv_result_status).currentTextColor)
        val row = QrDbHelper.instance.queryAll()!!.single()
        // The one saved row must hold the scanned raw value, the expected status text and code 8.
        assertEquals(listOf(a.intent.getStringExtra("barcode_raw_value"), saved, 8), listOf(row.content, row.status, row.code))
    }

    @Test
    fun listedUrlShowsDangerousResultAndOpensOnlyAfterConfirmation() {
        val a = scan("http://login.phishing.test/account", ratingService)
        // This link gets the dangerous result in red and is saved as Dangerous.
        assertStatus(a, R.string.unwanted_webpage, R.color.red, "Dangerous")
        assertTrue(a.text(R.id.tv_message_result).startsWith(a.getString(R.string.dangerous_uri_message)))
        assertEquals(a.getString(R.string.copy_data), a.text(R.id.btn_open))
        assertEquals(a.getString(R.string.dangerous_uri_open_btn), a.text(R.id.btn_extra))
        // For a dangerous link the open button only shows the warning dialog; nothing starts until
        // the user confirms.
        a.findViewById<TextView>(R.id.btn_extra).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(a.getString(R.string.dangerous_message), dialog.findViewById<TextView>(R.id.confirm_message).text.toString())
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test
    fun unlistedSafeUrlShowsSafeResult() {
        val a = scan("https://example.com/", ratingService)
        // This link is expected to come back Safe, shown in green, with Open as its main action.
        assertStatus(a, R.string.safe_web_page, R.color.green, "Safe")
        assertEquals(a.getString(R.string.open), a.text(R.id.btn_install_tmms))
        assertEquals(a.getString(R.string.copy_data), a.text(R.id.btn_open))
    }

    @Test
    fun unratedSuspiciousOrUncheckedLinksShowUnverifiedResult() {
        // Three cases, two answered by the service and one with no service at all, are all
        // expected to end Unverified with the same message and buttons.
        for ((link, service) in listOf("https://unlisted-site.test/page" to ratingService, "http://promo.spam.test/win" to ratingService,
                "http://safe.test/" to noService)) {
            // Cleared for each case because assertStatus expects exactly one saved row.
            QrDbHelper.instance.clearAll()
            val a = scan(link, service)
            assertStatus(a, R.string.unkown_uri, null, "Unverified")
            assertEquals(a.getString(R.string.unkown_uri_message), a.text(R.id.tv_message_result))
            assertEquals(a.getString(R.string.open), a.text(R.id.btn_extra))
            assertEquals(a.getString(R.string.copy_data), a.text(R.id.btn_open))
        }
    }

    @Test
    fun slowServiceShowsLinkWithoutVerdictAfterFiveSeconds() {
        val start = System.currentTimeMillis()
        // Nothing is saved in this case, so the wait ends on the no_internet status text instead.
        val a = scan("https://cdn.malware.example.net/late", silentService) { it.text(R.id.tv_result_status) == it.getString(R.string.no_internet) }
        // The screen gives up only after at least five seconds.
        assertTrue(System.currentTimeMillis() - start >= 5000)
        assertStatus(a, R.string.no_internet, R.color.grey, null)
        assertEquals(listOf(a.getString(R.string.copy_data), a.getString(R.string.open)), listOf(a.text(R.id.btn_open), a.text(R.id.btn_install_tmms)))
        // The progress bar is hidden and the open button is shown, so the link can still be used
        // without a verdict.
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(R.id.pb_result, R.id.btn_install_tmms).map { a.findViewById<View>(it).visibility })
    }
}
