/*
 * Each test replaces the shared OkHttp client's interceptor list with one catching interceptor,
 * which records every request and answers 200 with the body held in reply, so nothing reaches the
 * network. The app is started only after the swap, because its start sends a telemetry request,
 * and tearDown restores the saved list. Install referrer handling is driven by putting a fake
 * InstallReferrerClient into PlayClientReferrer and calling its setup callback, and results are
 * read back from its MMKV store. Requests are polled for with awaitValue rather than checked at
 * once.
 */
package com.pelsavio.qrscan.infra

import analytics.Analytics
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.telephony.TelephonyManager
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.pelsavio.qrscan.QrScanPrefs
import com.pelsavio.qrscan.R
import com.pelsavio.qrscan.awaitValue
import com.pelsavio.qrscan.startApp
import com.pelsavio.qrscan.utils.PromotionHelper
import com.pelsavio.qrscan.utils.tclog.HttpClientFactory
import com.pelsavio.qrscan.utils.tclog.PlayClientReferrer
import com.pelsavio.qrscan.utils.tclog.TcLogUtil
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication

/** Telemetry, install referrer and the promoted store page; requests are caught on the app's own HTTP client. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class TelemetryReferrerTest {
    /**
     * Expected device id. The test compares the did and uuid parameters with its MD5 and SHA-1 hex
     * digests.
     */
    private val id = "5f2b9c1e7a3d4e60"
    /**
     * Written by the interceptor, possibly on another thread, and read by the test, hence a
     * copy-on-write list.
     */
    private val sent = CopyOnWriteArrayList<Request>()
    /**
     * Body of every intercepted reply. Set it before a call whose response the app parses; it is
     * Volatile so the interceptor's thread sees the new value.
     */
    @Volatile private var reply = ""
    /**
     * OkHttpClient's private interceptors field, replaced in place so the app's existing client
     * instance is redirected.
     */
    private val interceptors = OkHttpClient::class.java.getDeclaredField("interceptors").apply { isAccessible = true }
    private lateinit var saved: Any
    private lateinit var app: Application

    @Before
    fun setUp() {
        // The original list is saved before the swap so tearDown can put it back for later tests.
        saved = interceptors.get(HttpClientFactory.client)
        interceptors.set(HttpClientFactory.client, listOf(Interceptor { chain ->
            sent.add(chain.request())
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(ResponseBody.create(MediaType.get("application/json"), reply)).build()
        }))
        // Started after the swap so the start-up request is caught too.
        app = startApp()
    }

    @After
    fun tearDown() = interceptors.set(HttpClientFactory.client, saved)

    /**
     * Lower-case hex digest of s under alg, two digits per byte, the form the did and uuid
     * parameters carry.
     */
    private fun hash(s: String, alg: String) =
        MessageDigest.getInstance(alg).digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * Polls for up to 10000 ms for the first recorded request that matches. On failure the message
     * lists every request sent, to show what went out instead.
     */
    private fun await(match: (Request) -> Boolean): Request =
        awaitValue(10000) { sent.firstOrNull(match) } ?: throw AssertionError("not sent; sent: $sent")

    /**
     * Finds a telemetry request by its event query parameter, given exactly as the URL carries it.
     */
    private fun awaitEvent(hexEvent: String): HttpUrl = await { it.url().queryParameter("event") == hexEvent }.url()

    /**
     * Builds a PlayClientReferrer whose client is a ready fake that returns referrer as
     * install_referrer. It then calls the setup callback with 0, the OK response code, so the
     * referrer is read at once.
     */
    private fun answer(referrer: String?) = PlayClientReferrer().apply {
        PlayClientReferrer::class.java.getDeclaredField("referrerClient").apply { isAccessible = true }
            .set(this, object : InstallReferrerClient() {
                override fun isReady() = true
                override fun startConnection(l: InstallReferrerStateListener) {}
                override fun endConnection() {}
                override fun getInstallReferrer() = ReferrerDetails(Bundle().apply { putString("install_referrer", referrer) })
            })
        onInstallReferrerSetupFinished(0)
    }

    /**
     * Defaults to true when the key was never written, so true means the referrer check is still
     * due.
     */
    private val firstLaunch get() = PlayClientReferrer.mmkv.decodeBool("is_first_launch", true)

    @Test
    fun startWithoutPlayStoreSendsOpenAppAndKeepsReferrerCheckForNextLaunch() {
        // With no referrer service answering, the start-up event still goes out, with the unset
        // fields left empty.
        val url = awaitEvent("6f70656e5f617070")
        assertEquals("https://telemetry.example/log?pid=YOUR_PRODUCT_ID&page=617070&event=6f70656e5f617070&a=&b=&c=" +
                "&did=${hash(id, "MD5")}&d=&info=&uuid=${hash(id, "SHA-1")}&cid=", url.toString())
        // The referrer check never finished, so it stays due for the next launch.
        assertTrue(firstLaunch)
    }

    @Test
    fun referrerKeysAreStoredDecodedAndTheCheckIsNotRepeated() {
        val kv = PlayClientReferrer.mmkv
        // An empty referrer stores nothing and leaves first launch set.
        answer("")
        assertTrue(firstLaunch)
        // The percent-encoded referrer is decoded, then split on & and =. utm_term has no =, so no
        // value is stored for it.
        answer("utm_source%3Dads%26utm_medium%3Dcpc%26event_id%3DE7%26utm_term")
        assertEquals(listOf("ads", "cpc", "E7", null), listOf("utm_source", "utm_medium", "event_id", "utm_term").map { kv.decodeString(it) })
        assertFalse(firstLaunch)
        // a stray % is kept as it is; only the text up to a second '=' is the value
        answer("utm_source=a%zz&p=1=2")
        // utm_medium still holds cpc from the earlier answer, so a new referrer adds keys without
        // clearing old ones.
        assertEquals(listOf("a%zz", "1", "cpc"), listOf("utm_source", "p", "utm_medium").map { kv.decodeString(it) })
        // First launch is now false, so startReferrerCheck leaves referrerClient null and no new
        // connection is made.
        val later = PlayClientReferrer().apply { startReferrerCheck() }
        assertNull(PlayClientReferrer::class.java.getDeclaredField("referrerClient").apply { isAccessible = true }.get(later))
    }

    @Test
    fun telemetryEncodesItsFieldsAndFetchesTheCustomIdFirstForAKnownEvent() {
        awaitEvent("6f70656e5f617070")
        // The first argument ends up in page and the second in event, both in encoded form. The
        // JSON goes into info.
        TcLogUtil.sentTcLog(app, "result", "scan", "{\"URL\":\"a b&c\"}")
        val direct = awaitEvent("7363616e")
        assertEquals("726573756c74", direct.queryParameter("page"))
        // encodedQuery keeps the escapes, so this checks the exact form-encoding of info: a space
        // becomes + and & becomes %26.
        assertEquals("%7B%22URL%22%3A%22a+b%26c%22%7D", direct.encodedQuery()!!.substringAfter("info=").substringBefore("&"))

        // With an event_id stored, a known event first posts to the app-information endpoint and
        // waits for its custom_id.
        PlayClientReferrer.mmkv.putString("event_id", "E7")
        // Body the interceptor returns for the app-information request.
        reply = "{\"custom_id\":\"C42\"}"
        TcLogUtil.sentTcLog(app, "app", "share")
        val ask = await { it.url().toString() == "https://api.link.example/events/app-information" }
        val body = Buffer().also { ask.body()!!.writeTo(it) }.readUtf8()
        assertTrue(body, body.contains("\"event_id\":\"E7\"") && body.contains("\"product_name\":\"QR Scanner\""))
        // The custom id from that reply is sent as cid on the event and saved in prefs.
        assertEquals("C42", awaitEvent("7368617265").queryParameter("cid"))
        assertEquals("C42", QrScanPrefs.getTcCustomId())
    }

    @Test
    fun promotedStorePageOpensWithEventAndTelemetryForEachPromoteType() {
        awaitEvent("6f70656e5f617070")
        // Waits until Analytics holds at least three params, taken here as the sign that remote
        // config is active.
        awaitValue(5000) { true.takeIf { Analytics.getInstance(app).params.size >= 3 } } // remote config activated
        // SIM country jp is expected to appear as the event's region and to select the jp store
        // URL.
        shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).setSimCountryIso("jp")
        PromotionHelper.openPromoteStore(app, "settings")
        var open = shadowOf(app).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, "com.android.vending", app.getString(R.string.tmms_jp_url)),
            listOf(open.action, open.`package`, open.dataString))
        var event = Analytics.getInstance(app).events.last()
        assertEquals(listOf("promote_mobile_security", "settings", "jp"),
            listOf(event.name, event.params.getString("source"), event.params.getString("region")))
        assertEquals("73657474696e6773", awaitEvent("636c69636b5f70726f6d6f74696f6e5f544d4d53").queryParameter("page"))

        // Writes the promote type straight into Remote Config's map of active values, so the
        // getters see TMC without a fetch.
        @Suppress("UNCHECKED_CAST")
        (FirebaseRemoteConfig::class.java.getDeclaredField("active").apply { isAccessible = true }
            .get(FirebaseRemoteConfig.getInstance()) as MutableMap<String, String>)["qr_scan_promote_type"] = "TMC"
        assertEquals(app.getString(R.string.main_page_promote_tmc), PromotionHelper.getPromoteText(app))
        assertEquals(R.mipmap.icon_tmc, PromotionHelper.getPromoteIconRes())
        PromotionHelper.openPromoteStore(app, "result")
        open = shadowOf(app).nextStartedActivity
        assertEquals(app.getString(R.string.tmc_url), open.dataString)
        event = Analytics.getInstance(app).events.last()
        assertEquals(listOf("promote_link_check", "result"), listOf(event.name, event.params.getString("source")))
        // Each promote type sends its own click telemetry event.
        awaitEvent("636c69636b5f70726f6d6f74696f6e5f544d43")
    }
}
