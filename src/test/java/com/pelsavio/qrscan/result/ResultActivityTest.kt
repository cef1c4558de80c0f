/*
 * Drives ResultActivity under Robolectric with the intent extras the scan screen sends, one test
 * per kind of result: text, SMS, Wi-Fi, contact, phone, mail, map, product codes, driver licence,
 * picture, links with their browser choice, history and promotion. Each test starts the app and
 * empties the history database first. btn_install_tmms is the main action for every type and
 * btn_extra opens links. Effects are read from the shadow's started activities, toasts, clipboard,
 * content resolver operations and the database. Link results settle asynchronously, so helpers
 * poll until the status view shows the unverified text.
 */
package com.pelsavio.qrscan.result

import android.Manifest
import android.app.Application
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.net.Uri
import android.net.wifi.WifiNetworkSuggestion
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.pelsavio.qrscan.Constants
import com.pelsavio.qrscan.R
import com.pelsavio.qrscan.activity.ResultActivity
import com.pelsavio.qrscan.activity.SettingActivity
import com.pelsavio.qrscan.awaitStarted
import com.pelsavio.qrscan.db.QrDbHelper
import com.pelsavio.qrscan.model.BarcodeDriverLicense
import com.pelsavio.qrscan.model.BarcodeEmail
import com.pelsavio.qrscan.awaitValue
import com.pelsavio.qrscan.startApp
import com.tencent.mmkv.MMKV
import dialog.ConfirmDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The result screen's jobs, started as the scan screen starts it. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class ResultActivityTest {
    private lateinit var app: Application
    /**
     * Link used by startLink and checked in history and in the open intents.
     */
    private val url = "https://links.result.test/page"

    @Before
    fun setUp() {
        app = startApp()
        // Clearing history makes the database assertions count only this test's scans.
        QrDbHelper.instance.clearAll()
    }

    /**
     * Polls done for up to 8000 ms and fails, naming what, if it never turns true.
     */
    private fun idleUntil(what: String, done: () -> Boolean) {
        checkNotNull(awaitValue(8000) { true.takeIf { done() } }) { "timed out waiting for $what" }
    }

    /**
     * setup() runs create, start and resume, so the views are bound and shown before the test
     * touches them.
     */
    private fun launch(intent: Intent) = Robolectric.buildActivity(ResultActivity::class.java, intent).setup().get()

    /**
     * type is the value format the activity switches on. The tests pair 7 with text, 6 with SMS, 9
     * with Wi-Fi, 1 with a contact, 4 with phone, 2 with mail, 10 with geo, 3 and 5 with product
     * codes, 8 with a link and 12 with a driver licence. more adds type-specific extras before
     * launch.
     */
    private fun start(raw: String, type: Int, display: String = raw, more: Intent.() -> Unit = {}): ResultActivity {
        val i = Intent(app, ResultActivity::class.java).putExtra("barcode_raw_value", raw)
            .putExtra("barcode_display_value", display).putExtra("barcode_value_format", type)
            .putExtra("barcode_format", 256).putExtra("screenWidth", 1080)
        return launch(i.apply(more))
    }

    /** A link result once its check is over: with nothing rating links, it is unverified. */
    private fun startLink(link: String = url) = start(link, 8).also { a ->
        idleUntil("the link check") { a.text(R.id.tv_result_status) == a.getString(R.string.unkown_uri) }
    }

    private fun ResultActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun ResultActivity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Pops the next started activity, so each call consumes one. It is null when nothing was
     * started.
     */
    private fun ResultActivity.started() = shadowOf(this).nextStartedActivity
    private fun clip() = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).text.toString()

    /**
     * Leaving the result screen must finish it with result code 1 and the flag that asks the
     * caller to show rating.
     */
    private fun assertWentBack(a: ResultActivity) {
        assertTrue(a.isFinishing)
        assertEquals(1, shadowOf(a).resultCode)
        assertTrue(shadowOf(a).resultIntent.getBooleanExtra("should_show_Rating", false))
    }

    /** An installed app with an activity for [action] on [scheme] links. */
    private fun install(pkg: String, label: String, action: String = Intent.ACTION_VIEW, scheme: String = "https") {
        // Registers the package with a label, plus an activity whose filter takes action with the
        // DEFAULT category on scheme, so intent resolution finds it as a handler.
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        })
        val c = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(c)
        pm.addIntentFilterForActivity(c, IntentFilter(action).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme(scheme) })
    }

    @Test
    fun textCopiesAndShares() {
        val a = start("Meet at noon", 7)
        assertEquals("Meet at noon", a.text(R.id.tv_message_result))
        assertEquals(a.getString(R.string.type_text), a.text(R.id.tv_result_status))
        // For text, the main button copies to the clipboard.
        a.click(R.id.btn_install_tmms)
        assertEquals("Meet at noon", clip())
        // btn_open shares through a chooser wrapping a text intent.
        a.click(R.id.btn_open)
        val chooser = a.started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Meet at noon", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun smsSendsToTheNumberWithTheBodyKeepingItsColons() {
        // The number ends at the second colon. Everything after it, later colons included, is the
        // body.
        val a = start("smsto:+15550100:see you at 10:30", 6)
        a.click(R.id.btn_install_tmms)
        val sms = a.started()
        assertEquals(Intent.ACTION_SENDTO, sms.action)
        assertEquals("smsto:+15550100", sms.dataString)
        assertEquals("see you at 10:30", sms.getStringExtra("sms_body"))
    }

    @Test
    fun wifiConnectOffersTheNetworkForItsSecurityType() {
        // Each call starts a new activity with the Wi-Fi type, SSID and password extras, then
        // presses the main button.
        fun wifi(type: Int, ssid: String?, pass: String?) = start("WIFI:S:$ssid;P:$pass;H:true;;", 9) {
            putExtra("barcode_wifi_type", type).putExtra("barcode_wifi_ssid", ssid).putExtra("barcode_wifi_p", pass)
        }.apply { click(R.id.btn_install_tmms) }

        val wpa = wifi(2, "home", "secret").started()
        // Type 2 with a password gives an add-networks request holding one suggestion with SSID,
        // passphrase and the hidden flag.
        assertEquals(Settings.ACTION_WIFI_ADD_NETWORKS, wpa.action)
        val s = wpa.getParcelableArrayListExtra<WifiNetworkSuggestion>(Settings.EXTRA_WIFI_NETWORK_LIST)!!.single()
        assertEquals("home", s.ssid)
        assertEquals("secret", s.passphrase)
        assertTrue(s.isHiddenSsid)
        // Type 3 opens Wi-Fi settings instead of offering a suggestion.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, wifi(3, "old", "k").started().action)
        // A missing password, or a missing SSID, starts nothing and shows the connect error toast.
        // The toast is reset so the next round reads its own.
        for ((type, ssid) in listOf(2 to "home", 1 to null)) {
            assertNull(wifi(type, ssid, null).started())
            assertEquals(app.getString(R.string.connect_wifi_err), ShadowToast.getTextOfLatestToast())
            ShadowToast.reset()
        }
    }

    @Test
    fun contactAsksForPermissionAndSavesOnceWhenGranted() {
        val a = start("MECARD:N:Doe;TEL:+15550100;EMAIL:jd@example.com;;", 1, "John Doe")
        val perms = arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        a.click(R.id.btn_install_tmms)
        // Request code 1 and both contact permissions are asked for before anything is written.
        val asked = shadowOf(a).lastRequestedPermission
        assertEquals(1, asked.requestCode)
        assertEquals(perms.toList(), asked.requestedPermissions.toList())
        val resolver = shadowOf(app.contentResolver)
        // Both results are -1, PERMISSION_DENIED, so no batch reaches the contacts provider.
        a.onRequestPermissionsResult(1, perms, intArrayOf(-1, -1))
        assertTrue(resolver.getContentProviderOperations(ContactsContract.AUTHORITY).isEmpty())

        a.click(R.id.btn_install_tmms)
        // Granted in the shadow as well as in the callback result, so the activity's own
        // permission check agrees.
        shadowOf(app).grantPermissions(*perms)
        a.onRequestPermissionsResult(1, perms, intArrayOf(0, 0))
        assertEquals(a.getString(R.string.success), ShadowToast.getTextOfLatestToast())
        val ops = resolver.getContentProviderOperations(ContactsContract.AUTHORITY)
        // One raw contact insert, then three data rows for name, phone and email.
        assertEquals(listOf("raw_contacts", "data", "data", "data"), ops.map { it.uri.lastPathSegment })
        // Resolves the data rows' back reference against a first result whose URI ends in 7, so
        // RAW_CONTACT_ID comes out as 7.
        val rows = ops.drop(1).map { it.resolveValueBackReferences(arrayOf(android.content.ContentProviderResult(Uri.parse("content://c/7"))), 1) }
        assertEquals(listOf(StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE),
            rows.map { it.getAsString(ContactsContract.Data.MIMETYPE) })
        // The display value, not the MECARD N field, becomes the given name.
        assertEquals(listOf("John Doe", "+15550100", "jd@example.com"),
            listOf(rows[0].getAsString(StructuredName.GIVEN_NAME), rows[1].getAsString(Phone.NUMBER), rows[2].getAsString(Email.ADDRESS)))
        assertEquals(7L, rows[0].getAsLong(ContactsContract.Data.RAW_CONTACT_ID))

        // A second save only shows has_saved, and the operation count stays at 4.
        a.click(R.id.btn_install_tmms)
        assertEquals(a.getString(R.string.has_saved), ShadowToast.getTextOfLatestToast())
        assertEquals(4, resolver.getContentProviderOperations(ContactsContract.AUTHORITY).size)
    }

    @Test
    fun phoneMailMapAndSearchOpenTheirApps() {
        install("com.dialer", "Phone", Intent.ACTION_DIAL, "tel")
        fun act(raw: String, type: Int, display: String = raw, more: Intent.() -> Unit = {}) =
            start(raw, type, display, more).apply { click(R.id.btn_install_tmms) }.started()

        val dial = act("tel:+15550100", 4, "+15550100")
        assertEquals(Intent.ACTION_DIAL to "tel:+15550100", dial.action to dial.dataString)
        // Mail is wrapped in a chooser, so the inner intent is read from EXTRA_INTENT.
        fun mail(subject: String?, body: String?) = act("mailto:ann@example.com", 2) {
            putExtra("barcode_email", BarcodeEmail(0, "ann@example.com", subject, body))
        }.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val mail = mail("Hi", "See you & bye")
        // Subject and body are percent-encoded in the mailto URI: a space becomes %20 and &
        // becomes %26.
        assertEquals(Intent.ACTION_SENDTO to "mailto:ann@example.com?subject=Hi&body=See%20you%20%26%20bye", mail.action to mail.dataString)
        // A null subject and body give empty parameters.
        assertEquals("mailto:ann@example.com?subject=&body=", mail(null, null).dataString)
        val map = act("geo:40.7128,-74.006", 10, "40.7128, -74.006")
        // The coordinates are repeated as the q parameter of the geo URI.
        assertEquals(Intent.ACTION_VIEW to "geo:40.7128,-74.006?q=40.7128,-74.006", map.action to map.dataString)
        // Both product code types open a web search for the raw code.
        for ((code, type) in listOf("9780306406157" to 3, "4006381333931" to 5)) {
            val search = act(code, type)
            assertEquals(Intent.ACTION_WEB_SEARCH to code, search.action to search.getStringExtra("query"))
        }
    }

    @Test
    fun driverLicenceShowsFormattedOrRawAndCopiesWhatIsShown() {
        val dl = BarcodeDriverLicense("Springfield", "IL", "1 Main St", "62701", "19800102", "DL", "20300102",
            "John", "M", "20200102", "USA", "Public", "D1234567", "Q")
        val raw = "@\nANSI 636000090002DL00410278ZV03190008DLDAQD1234567\nDCSPublic\n"
        val a = start(raw, 12) { putExtra("barcode_driver_license_data", dl) }
        // The title is the licence type label followed by first, middle and last name.
        assertEquals(a.getString(R.string.type_driver_license) + " John Q Public", a.text(R.id.tv_scan_result))
        val formatted = a.text(R.id.tv_message_result)
        for (part in listOf("D1234567", "John", "Q", "Public", "M", "19800102", "IL", "Springfield", "1 Main St", "20200102", "20300102", "USA"))
            assertTrue(part, formatted.contains(part))
        // Copy takes whatever the message view shows at that moment, formatted or raw.
        a.click(R.id.btn_install_tmms)
        assertEquals(formatted, clip())
        // btn_beautify toggles the message view between the formatted fields and the raw text.
        a.click(R.id.btn_beautify)
        assertEquals(raw, a.text(R.id.tv_message_result))
        a.click(R.id.btn_install_tmms)
        assertEquals(raw, clip())
        a.click(R.id.btn_beautify)
        assertEquals(formatted, a.text(R.id.tv_message_result))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun pictureWithACodeShowsItAndWithoutOneNotAPictureOrGoneTheErrorWhoseOkGoesBack() {
        fun picture(name: String, code: String?): ResultActivity {
            // A 240×240 QR bit matrix for code, or null when there is no code.
            val m = code?.let { QRCodeWriter().encode(it, BarcodeFormat.QR_CODE, 240, 240) }
            // Index i maps to x = i % 240 and y = i / 240; for example, i = 241 reads m[1, 1]. Set
            // bits become opaque black and the rest -1, which is opaque white.
            val px = IntArray(240 * 240) { if (m != null && m[it % 240, it / 240]) 0xFF000000.toInt() else -1 }
            val f = File(app.cacheDir, name)
            // notes.png holds plain text and gone.png is never written. Any other name gets the
            // PNG, so blank.png is an all-white image without a code.
            if (name == "notes.png") f.writeText("not a picture")
            else if (name != "gone.png") f.outputStream().use { Bitmap.createBitmap(px, 240, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            // isImage and k_uri make the activity decode the picture instead of reading barcode
            // extras.
            return launch(Intent(app, ResultActivity::class.java).putExtra("isImage", true).putExtra("k_uri", Uri.fromFile(f)))
        }
        val a = picture("code.png", "Picture text")
        idleUntil("the decoded picture") { a.text(R.id.tv_message_result) == "Picture text" }
        assertEquals("Picture text", a.text(R.id.tv_scan_result))
        // The decoded text is stored as the only history entry.
        assertEquals("Picture text", QrDbHelper.instance.queryAll()!!.single().content)

        for (name in listOf("blank.png", "notes.png", "gone.png")) {
            val b = picture(name, null)
            idleUntil("the error result") { b.text(R.id.tv_result_status) == b.getString(R.string.error) }
            assertEquals(b.getString(R.string.ok), b.text(R.id.btn_install_tmms))
            // On error, the open and extra buttons and the progress bar are hidden, and the main
            // button reads ok.
            assertEquals(listOf(View.GONE, View.GONE, View.GONE), listOf(R.id.btn_open, R.id.btn_extra, R.id.pb_result).map { b.findViewById<View>(it).visibility })
            b.click(R.id.btn_install_tmms)
            assertWentBack(b)
        }
    }

    @Test
    fun historyKeepsEachContentOnceNewestFirstAndLinksWithTheirStatus() {
        // first is scanned twice but kept once, and the rescan moves it ahead of second. The 5 ms
        // sleeps keep the timestamps apart so the order is defined.
        for (text in listOf("first", "second", "first")) {
            start(text, 7)
            Thread.sleep(5)
        }
        assertEquals(listOf("first", "second"), QrDbHelper.instance.queryAll()!!.map { it.content })
        startLink()
        val link = QrDbHelper.instance.queryAll()!!.first()
        // A link row stores the same url and content, unverified status and code 8.
        assertEquals(listOf(url, url, Constants.urlStatusUnverified, 8), listOf(link.url, link.content, link.status, link.code))
    }

    @Test
    fun backAndScanOtherReturnWithTheRatingFlagAndMenuOpensSettings() {
        val a = start("x", 7)
        a.click(R.id.rl_menu)
        assertEquals(SettingActivity::class.java.name, a.started().component!!.className)
        a.click(R.id.tv_scan_other)
        assertWentBack(a)
        val b = start("x", 7)
        b.onBackPressed()
        assertWentBack(b)
    }

    @Test
    fun promotionShowsAsPrefsSayCloseHidesItIconOpensStore() {
        // first_scan false in the ad_promote store lets the promotion show on this link result.
        MMKV.mmkvWithID("ad_promote").encode("first_scan", false)
        val a = startLink()
        val promo = a.findViewById<View>(R.id.rl_temp_promote_tmms)
        assertEquals(View.VISIBLE, promo.visibility)
        a.click(R.id.iv_temp_promote_tmms_icon)
        // The promotion icon opens the store app package.
        assertEquals("com.android.vending", a.started().`package`)
        a.click(R.id.tv_close_ad)
        // Close hides the promotion with INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, promo.visibility)
        // Shown just now, so not again within the interval.
        assertEquals(View.GONE, startLink().findViewById<View>(R.id.rl_temp_promote_tmms).visibility)
    }

    @Test
    fun linkOpensAsItIsInTheRememberedBrowserOrTheOneChosen() {
        // The setting prefs hold chosen_browser, the remembered browser.
        val prefs = app.getSharedPreferences("setting", Context.MODE_PRIVATE)
        install("com.android.chrome", "Chrome")
        val a = startLink()
        fun open(): Intent {
            a.click(R.id.btn_extra)
            // The open intent is started asynchronously, so the test waits for it.
            return awaitStarted(a)!!
        }
        fun chooser(): List<View> {
            var rows = emptyList<View>()
            idleUntil("the browser chooser") {
                val list = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<RecyclerView>(R.id.browser_list)
                rows = list?.let { l -> (0 until l.childCount).map { l.getChildAt(it).findViewById<View>(R.id.browser_item) } } ?: emptyList()
                rows.isNotEmpty()
            }
            return rows
        }
        val plain = open()
        // With one browser installed, the link opens as a plain intent with no package set.
        assertEquals(url to null, plain.dataString to plain.`package`)

        install("org.mozilla.firefox", "Firefox")
        // A second browser makes the button show the chooser dialog listing both.
        a.click(R.id.btn_extra)
        var rows = chooser()
        assertEquals(setOf("Chrome", "Firefox"), rows.map { it.findViewById<TextView>(R.id.label).text.toString() }.toSet())
        // The filter box is ticked before choosing; the later open() shows the choice is then
        // remembered.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.filter_check_box).performClick()
        // The list is read again after the click, since its rows may have been rebuilt.
        rows = chooser()
        rows.single { it.findViewById<TextView>(R.id.label).text == "Firefox" }.performClick()
        val chosen = a.started()
        assertEquals(url to "org.mozilla.firefox", chosen.dataString to chosen.`package`)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        assertEquals("org.mozilla.firefox", open().`package`)

        // A remembered browser that is not installed brings the chooser back with both entries,
        // and the stale choice is removed from prefs.
        prefs.edit().putString("chosen_browser", "org.gone.browser").commit()
        a.click(R.id.btn_extra)
        assertEquals(2, chooser().size)
        assertNull(prefs.getString("chosen_browser", null))
    }

    @Test
    fun dangerousLinkOpensOnlyFromTheConfirmationsPositiveButton() {
        val a = startLink()
        a.showDangerousResult(true) // the verdict the presenter gives a blocked link
        a.click(R.id.btn_extra)
        // A dangerous link asks through a ConfirmDialog showing dangerous_message.
        val no = ShadowDialog.getLatestDialog() as ConfirmDialog
        assertEquals(a.getString(R.string.dangerous_message), no.findViewById<TextView>(R.id.confirm_message).text)
        no.findViewById<View>(R.id.confirm_negative).performClick()
        assertFalse(no.isShowing)
        // The negative button closes the dialog and starts nothing within the 500 ms wait.
        assertNull(awaitStarted(a, 500))

        a.click(R.id.btn_extra)
        val yes = ShadowDialog.getLatestDialog() as ConfirmDialog
        // Only the positive button starts the link's intent.
        yes.findViewById<View>(R.id.confirm_positive).performClick()
        assertFalse(yes.isShowing)
        assertEquals(url, awaitStarted(a)!!.dataString)
    }
}
