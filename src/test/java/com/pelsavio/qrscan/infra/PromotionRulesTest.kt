/*
 * Checks QrScanPrefs' promotion rules. These cover scan counting, the result-screen and
 * main-screen intervals kept as timestamps in the ad_promote MMKV store, and how installed
 * packages or the remote promote type change them. setUp starts the app and waits until remote
 * config is active. Tests move the timers back by writing the stored timestamps directly, and
 * promoteType swaps the active remote value by reflection. Each check call counts as one scan.
 */
package com.pelsavio.qrscan.infra

import analytics.Analytics
import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.pelsavio.qrscan.QrScanPrefs
import com.pelsavio.qrscan.awaitValue
import com.pelsavio.qrscan.startApp
import com.pelsavio.qrscan.utils.CommonUtils
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class PromotionRulesTest {
    private lateinit var app: Application
    /**
     * A getter, so every use opens the store again, after startApp has run.
     */
    private val kv get() = MMKV.mmkvWithID("ad_promote")

    @Before
    fun setUp() {
        app = startApp()
        awaitValue(5000) { true.takeIf { Analytics.getInstance(app).params.size >= 3 } } // remote config activated
    }

    /**
     * Registers the package as an installed app with a launcher activity, which is how the rules
     * find it.
     */
    private fun install(pkg: String) = shadowOf(app.packageManager).addResolveInfoForIntent(
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main" } })

    private fun promoteType(type: String) {
        @Suppress("UNCHECKED_CAST")
        (FirebaseRemoteConfig::class.java.getDeclaredField("active").apply { isAccessible = true }
            .get(FirebaseRemoteConfig.getInstance()) as MutableMap<String, String>)["qr_scan_promote_type"] = type
    }

    @Test
    fun scansAreCountedAndPromotionsWaitForTheirIntervals() {
        assertFalse(QrScanPrefs.shouldShowResultAdPromote()) // first scan only starts the counters
        assertTrue(QrScanPrefs.shouldShowResultAdPromote())
        QrScanPrefs.updateResultPromoteTime()
        // updateResultPromoteTime restarts the result interval, so this check fails even though
        // the scan count keeps rising.
        assertFalse(QrScanPrefs.shouldShowResultAdPromote())
        assertEquals(2, kv.decodeInt("ad_promote_scan_time_count"))
        assertFalse(QrScanPrefs.tryShowMainAdPromote(app)) // fewer than 3 scans

        // Moving the result timer back by a day plus one second lets the result check pass again.
        kv.encode("ad_promote_in_result_timer", System.currentTimeMillis() - 86_400_000L - 1000)
        assertTrue(QrScanPrefs.shouldShowResultAdPromote())
        // A shown main promotion logs a promote event with source main_page and sets the scan
        // count back to 0.
        assertTrue(QrScanPrefs.tryShowMainAdPromote(app))
        val event = Analytics.getInstance(app).events.last()
        assertEquals(listOf("promote", "main_page"), listOf(event.name, event.params.getString("source")))
        assertEquals(0, kv.decodeInt("ad_promote_scan_time_count"))
        // Three more checks rebuild the count, but the main timer that was just stored still
        // blocks the main promotion.
        repeat(3) { QrScanPrefs.shouldShowResultAdPromote() }
        assertFalse(QrScanPrefs.tryShowMainAdPromote(app)) // main interval not passed

        // One minute short of a day still blocks, while exactly one day passes, so an elapsed time
        // equal to the interval is enough.
        kv.encode("ad_promote_in_main_timer", System.currentTimeMillis() - 86_400_000L + 60_000)
        assertFalse(QrScanPrefs.tryShowMainAdPromote(app))
        kv.encode("ad_promote_in_main_timer", System.currentTimeMillis() - 86_400_000L)
        assertTrue(QrScanPrefs.tryShowMainAdPromote(app))
    }

    @Test
    fun installedProductStopsPromotionsAndTmcCountsTheFirstScan() {
        // Under this promote type the very first check already passes, and the count is 1.
        promoteType("TMC")
        assertTrue(QrScanPrefs.shouldShowResultAdPromote()) // first scan counted at once for TMC
        assertEquals(1, kv.decodeInt("ad_promote_scan_time_count"))

        // Once this package is installed, result promotions stop and CommonUtils reports the promo
        // hidden.
        install("com.pelsavio.fraudbuster")
        assertFalse(QrScanPrefs.shouldShowResultAdPromote())
        assertTrue(CommonUtils.isPromoHidden())
        promoteType("TMMS")
        // Under the earlier type, the first package no longer blocks, so the result check passes
        // again.
        assertTrue(QrScanPrefs.shouldShowResultAdPromote())
        install("com.pelsavio.tmmspersonal.apac")
        assertFalse(QrScanPrefs.shouldShowResultAdPromote())
        // Even with five counted scans, the main promotion stays off while the second package is
        // installed.
        kv.encode("ad_promote_scan_time_count", 5)
        assertFalse(QrScanPrefs.tryShowMainAdPromote(app))
        // Switching back to the first type, the second package still blocks, so it counts under
        // both types.
        promoteType("TMC")
        assertFalse(QrScanPrefs.shouldShowResultAdPromote()) // a TMMS variant counts for TMC too
    }
}
