/*
 * Checks, under Robolectric, the rules behind what the result screen does with a scanned text: the
 * SMS button, the hidden-SSID flag of a Wi-Fi suggestion, contact parsing, licence text, history
 * ordering and the browser chooser. Most tests open ResultActivity through start with a raw text
 * and a value-format number. They then call resultPresenter or click views and read what was
 * launched from the shadow's started-activity queue. setUp must run first, because the database
 * singleton is used right after startApp and every test expects an empty history.
 */
package com.pelsavio.qrscan.result

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.wifi.WifiNetworkSuggestion
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import barcode.parse.Contact
import com.pelsavio.qrscan.R
import com.pelsavio.qrscan.activity.ResultActivity
import com.pelsavio.qrscan.db.QrDbHelper
import com.pelsavio.qrscan.model.BarcodeDriverLicense
import com.pelsavio.qrscan.awaitValue
import com.pelsavio.qrscan.startApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowDialog

/** The rules beneath the result screen's jobs. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class ResultRulesTest {

    @Before
    fun setUp() {
        // startApp has to run before QrDbHelper.instance is touched. clearAll keeps rows inserted
        // by one test from appearing in another, which the history test relies on when it expects
        // queryAll to give null.
        startApp()
        QrDbHelper.instance.clearAll()
    }

    /**
     * The raw text doubles as the display value and barcode_format is fixed at 256, the number a
     * QR frame yields in BarcodeCaptureActivityTest. setup drives the activity through create,
     * start and resume so its views and resultPresenter exist.
     */
    private fun start(raw: String, type: Int): ResultActivity = Robolectric.buildActivity(ResultActivity::class.java,
        Intent().putExtra("barcode_raw_value", raw).putExtra("barcode_display_value", raw)
            .putExtra("barcode_value_format", type).putExtra("barcode_format", 256)).setup().get()

    /**
     * Each call pops one intent from the shadow's queue, so null means nothing was started since
     * the previous pop.
     */
    private fun ResultActivity.started() = shadowOf(this).nextStartedActivity

    @Test
    fun smsWithoutABodyPartSendsNothing() {
        // The number has no second colon and no text after it, so no body part; the click must
        // launch nothing at all.
        val a = start("smsto:+15550100", 6)
        a.findViewById<View>(R.id.btn_install_tmms).performClick()
        assertNull(a.started())
    }

    @Test
    fun hiddenSsidFlagIsReadFromTheCodesText() {
        // The raw text only serves to get a presenter, because connectWifi receives the code's
        // text as its own argument.
        val a = start("x", 7)
        // Key and value match in either letter case and in any field order; a missing H field or a
        // null text both leave the network not hidden.
        for ((text, hidden) in listOf("WIFI:S:cafe;H:true;;" to true, "WIFI:H:TRUE;S:cafe;;" to true, "wifi:s:cafe;h:true;;" to true,
                "WIFI:S:cafe;H:false;;" to false, "WIFI:S:cafe;;" to false, null to false)) {
            a.resultPresenter.connectWifi(a, 1, "cafe", null, text)
            // single fails unless the intent carries exactly one suggestion. Reading through
            // started consumes the intent, so each round sees only its own.
            val offered = a.started().getParcelableArrayListExtra<WifiNetworkSuggestion>(Settings.EXTRA_WIFI_NETWORK_LIST)!!.single()
            assertEquals(text, hidden, offered.isHiddenSsid)
        }
    }

    @Test
    fun mecardAndVcardGiveNamePhoneAndEmail() {
        // Reduces a parsed Contact to name, phone and e-mail so one assertion covers all three.
        fun parse(text: String) = Contact(text).let { listOf(it.name, it.tel, it.email) }
        // The MECARD name is kept as written, comma included; the next case shows a missing EMAIL
        // gives an empty string, not null.
        assertEquals(listOf("Doe,John", "+15550100", "jd@example.com"), parse("MECARD:N:Doe,John;TEL:+15550100;EMAIL:jd@example.com;;"))
        assertEquals(listOf("Roe", "123", ""), parse("MECARD:N:Roe;TEL:123;;"))
        // For a vCard the name comes from FN rather than N, and TEL and EMAIL lines with TYPE
        // parameters are still read.
        assertEquals(listOf("Ann Lee", "+15550101", "ann@example.com"), parse("BEGIN:VCARD\nVERSION:3.0\nN:Lee;Ann\nFN:Ann Lee\n" +
            "TEL;TYPE=CELL:+15550101\nEMAIL;TYPE=INTERNET:ann@example.com\nEND:VCARD"))
        // Only the FN of this short vCard is taken; its plain TEL line still leaves the phone
        // empty.
        assertEquals(listOf("Bo", "", ""), parse("BEGIN:VCARD\nFN:Bo\nTEL:555\nEND:VCARD"))
        // Fields with no MECARD or vCard header give three empty strings.
        assertEquals(listOf("", "", ""), parse("N:Doe;TEL:1;"))
    }

    @Test
    fun licenceTextHoldsOnlyTheFieldsPresent() {
        val a = start("x", 7)
        // Of the non-null values, only city, last name, licence number and expiry reach the text;
        // "DL" does not appear in it.
        val dl = BarcodeDriverLicense("Springfield", null, null, null, null, "DL", "20300102", null, null, null, null, "Public", "D1", null)
        val s = { id: Int -> a.getString(id) }
        // Expected layout: the number label and value on separate lines, every other field as
        // label, space and value, each section closed by a dashed line. The order is number, last
        // name, city, expiry.
        assertEquals("${s(R.string.dl_number)}\nD1\n------\n${s(R.string.last_name)} Public\n------\n${s(R.string.addr_city)} Springfield\n" +
            "------\n${s(R.string.dl_expiry_date)} 20300102\n", a.resultPresenter.buildLicenseDetails(a, dl))
        // An all-null licence gives an empty string, while a null licence gives null.
        assertEquals("", a.resultPresenter.buildLicenseDetails(a, BarcodeDriverLicense(null, null, null, null, null, null, null,
            null, null, null, null, null, null, null)))
        assertNull(a.resultPresenter.buildLicenseDetails(a, null))
    }

    @Test
    fun historyIsNewestFirstByDateAndSkipsBlankContent() {
        val db = QrDbHelper.instance
        // The third argument orders the rows: b at 20 comes before a at 10. The whitespace-only
        // row at 30 is left out although it is the newest.
        db.insert("b", "", 20, "", "", 7, "b")
        db.insert("a", "", 10, "", "", 7, "a")
        db.insert(" ", "", 30, "", "", 7, " ")
        assertEquals(listOf("b", "a"), db.queryAll()!!.map { it.content })
        db.deleteByUrl("b")
        db.deleteByContent("a")
        // Once the two readable rows are deleted, queryAll returns null rather than an empty list.
        assertNull(db.queryAll())
    }

    @Test
    fun onlyKnownBrowsersAreOfferedAndOneThatCantOpenTheLinkIsNotRemembered() {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        // Each pair is a package and whether it gets an activity that opens https links.
        for ((pkg, opensLinks) in listOf("com.android.chrome" to true, "com.example.viewer" to true, "com.brave.browser" to false)) {
            pm.installPackage(PackageInfo().apply {
                packageName = pkg
                applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = pkg }
            })
            if (opensLinks) ComponentName(pkg, "$pkg.Main").let {
                pm.addActivityIfNotPresent(it)
                // Only these packages get an activity answering ACTION_VIEW with the https scheme,
                // so they alone can open the link.
                pm.addIntentFilterForActivity(it, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
            }
        }
        val a = start("x", 7)
        a.resultPresenter.setLastScanValue("links.result.test")
        a.resultPresenter.goToBrowser()
        fun rows(): List<View> {
            // The chooser fills its list after goToBrowser returns, so this polls for up to 5000
            // ms until the RecyclerView has children, and fails otherwise.
            val list = awaitValue(5000) {
                ShadowDialog.getLatestDialog()?.findViewById<RecyclerView>(R.id.browser_list)?.takeIf { it.childCount > 0 }
            } ?: error("no browser chooser")
            return (0 until list.childCount).map { list.getChildAt(it) }
        }
        fun View.label() = findViewById<TextView>(R.id.label).text.toString()
        // Only the recognised packages are offered: the unknown one that does open https is
        // missing, while the one without a link activity is listed.
        assertEquals(setOf("com.android.chrome", "com.brave.browser"), rows().map { it.label() }.toSet())

        ShadowDialog.getLatestDialog().findViewById<View>(R.id.filter_check_box).performClick()
        // The package picked is the one with no activity that can open the link, chosen after the
        // dialog's check box was ticked.
        rows().single { it.label() == "com.brave.browser" }.findViewById<View>(R.id.browser_item).performClick()
        val opened = a.started()
        // The link is still opened, but with no package set, and no chosen_browser is stored.
        assertEquals("https://links.result.test" to null, opened.dataString to opened.`package`)
        assertNull(a.getSharedPreferences("setting", Context.MODE_PRIVATE).getString("chosen_browser", null))
    }
}
