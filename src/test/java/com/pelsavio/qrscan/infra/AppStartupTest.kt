/*
 * Checks what TmmsApp.onCreate sets up: the context holders, the MMKV directory, the analytics
 * user id, and the stored version code and counters. Once remote config has been activated, it
 * also checks the analytics parameters and the remote config values. The second test seeds
 * different stored version codes and reruns onCreate to see which ones reset the counters.
 */
package com.pelsavio.qrscan.infra

import analytics.Analytics
import app.util.AppContextHolder
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.pelsavio.qrscan.TmmsApp
import com.pelsavio.qrscan.awaitValue
import com.pelsavio.qrscan.startApp
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class AppStartupTest {

    @Test
    fun onCreateStartsStoreAnalyticsAndRemoteConfig() {
        val app = startApp()
        assertSame(app, AppContextHolder.getContext())
        assertSame(app, TmmsApp.getAppContext())
        assertTrue(File(app.filesDir, "mmkv").isDirectory)
        // The expected user id is the lower-case hex MD5 of the Android ID that startApp sets.
        val md5 = MessageDigest.getInstance("MD5").digest("5f2b9c1e7a3d4e60".toByteArray()).joinToString("") { "%02x".format(it) }
        assertEquals(md5, Analytics.getInstance(app).userId)
        val prefs = app.getSharedPreferences("setting", 0)
        // With -1 as the default, the expected zeros show that each key was actually written
        // rather than missing.
        assertEquals(listOf(1010042, 0, 0), listOf("vercode", "launch_times", "close_times").map { prefs.getInt(it, -1) })

        // The three parameters arrive asynchronously, so this polls for up to 5 s before comparing
        // them.
        awaitValue(5000) { true.takeIf { Analytics.getInstance(app).params.size >= 3 } }
        assertEquals(mapOf("store" to "gp", "promo" to "true", "direct_open" to "false"), Analytics.getInstance(app).params)
        // 86,400,000 ms is one day.
        assertEquals(86400000L, FirebaseRemoteConfig.getInstance().getLong("qr_scan_promote_tmms_interval_main"))
        assertEquals("TMMS", FirebaseRemoteConfig.getInstance().getString("qr_scan_promote_type"))
    }

    @Test
    fun onlyARisenVersionCodeResetsTheCounters() {
        val app = startApp() as TmmsApp
        val prefs = app.getSharedPreferences("setting", 0)
        // Each run seeds a launch count of 7, a close count of 3 and the rated flag, then runs
        // onCreate again on the same app.
        fun launchAfter(storedCode: Int): List<Any> {
            prefs.edit().putInt("vercode", storedCode).putInt("launch_times", 7).putInt("close_times", 3)
                .putBoolean("has_rated", true).commit()
            app.onCreate()
            return listOf(prefs.getInt("vercode", 0), prefs.getInt("launch_times", 0), prefs.getInt("close_times", 0), prefs.getBoolean("has_rated", false))
        }
        // A stored code equal to 1010042 or higher is kept, together with the counters. A lower
        // code is replaced by 1010042, and the counters and the rated flag are reset.
        assertEquals(listOf(1010042, 7, 3, true), launchAfter(1010042))
        assertEquals(listOf(1010043, 7, 3, true), launchAfter(1010043))
        assertEquals(listOf(1010042, 0, 0, false), launchAfter(1010041))
    }
}
