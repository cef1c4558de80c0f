/*
 * Covers the settings list, the browser chooser, the About and third-party license screens, and
 * the tip screen. setUp starts the app and routes RxJava's IO scheduler to immediate execution, so
 * background work runs on the calling thread. tearDown resets those hooks for later tests. install
 * registers test packages in the shadow package manager, which changes what the settings screen
 * offers. Each test therefore builds its screens after installing what it needs. Stored choices
 * are read back from the setting preferences file.
 */
package com.pelsavio.qrscan.screens

import analytics.Analytics
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelsavio.qrscan.R
import com.pelsavio.qrscan.activity.AboutActivity
import com.pelsavio.qrscan.activity.HistoryActivity
import com.pelsavio.qrscan.activity.SettingActivity
import com.pelsavio.qrscan.activity.ThirdPartyLicenseActivity
import com.pelsavio.qrscan.activity.TipActivity
import com.pelsavio.qrscan.startApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowDialog
import rx.plugins.RxJavaHooks
import rx.schedulers.Schedulers

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class SettingAboutTipTest {
    private lateinit var app: Context

    @Before
    fun setUp() {
        app = startApp()
        // Immediate runs each IO task on the calling thread before the call returns, so results
        // are ready without waiting.
        RxJavaHooks.setOnIOScheduler { Schedulers.immediate() }
    }

    @After
    fun tearDown() = RxJavaHooks.reset()

    /**
     * Runs everything posted to the main looper, such as dialog layout or list refreshes.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun settings() = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
    private fun list(a: SettingActivity) = a.findViewById<ListView>(R.id.lv_setting)
    /**
     * Child index equals position because the freshly set-up list starts at its first row.
     */
    private fun row(a: SettingActivity, i: Int) = list(a).getChildAt(i)
    private fun tap(a: SettingActivity, i: Int) = list(a).performItemClick(row(a, i), i, i.toLong())
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun bar(a: androidx.appcompat.app.AppCompatActivity, id: Int) = a.supportActionBar!!.customView.findViewById<View>(id)

    private fun install(pkg: String, label: String? = null, launcher: Boolean = false) {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            // The non-localized label is the name the browser chooser lists.
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        })
        // Makes the package resolve for the launcher intent, which the promotion row check in the
        // first test relies on.
        if (launcher) pm.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main" } })
    }

    @Test
    fun settingRowsOpenHistoryAboutAndThePromotedProductStore() {
        val a = settings()
        // Five rows are shown; the last promotes another app with its own description and icon,
        // and showing it logs exactly one promote event with source settings_page.
        assertEquals(listOf("History", "Open safe links directly", "Choose browser", "About", "Mobile Security"),
            (0..4).map { text(row(a, it), R.id.setting_listview_item_tv1) })
        val promo = row(a, 4)
        assertEquals(a.getString(R.string.settings_page_promote_tmms_content), text(promo, R.id.tv_setting_desc))
        assertEquals(R.mipmap.ic_tmms, shadowOf(promo.findViewById<android.widget.ImageView>(R.id.iv_item).drawable).createdFromResId)
        val promoted = Analytics.getInstance(a).events.single { it.name == "promote" }
        assertEquals("settings_page", promoted.params.getString("source"))

        tap(a, 0)
        assertEquals(HistoryActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        tap(a, 3)
        assertEquals(AboutActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // The promotion row opens the store app by package with a view intent and logs its own
        // event with the same source.
        tap(a, 4)
        val store = shadowOf(a).nextStartedActivity
        assertEquals("com.android.vending", store.`package`)
        assertEquals(Intent.ACTION_VIEW, store.action)
        val event = Analytics.getInstance(a).events.last()
        assertEquals("promote_mobile_security" to "settings_page", event.name to event.params.getString("source"))

        // Once the promoted package resolves as a launcher app, a new settings screen leaves out
        // the promotion row.
        install("com.pelsavio.tmmspersonal", launcher = true)
        assertEquals(4, list(settings()).adapter.count)
    }

    @Test
    fun directOpenIsStoredAndReported() {
        val a = settings()
        tap(a, 1)
        // The default false makes this pass only if true was stored.
        assertTrue(app.getSharedPreferences("setting", 0).getBoolean("direct_open", false))
        assertEquals("true", Analytics.getInstance(a).params["direct_open"])
        // A new screen reads the stored value into the row's checkbox, and tapping again stores
        // and reports false.
        val b = settings()
        assertTrue(row(b, 1).findViewById<CheckBox>(R.id.setting_listview_item_cb).isChecked)
        tap(b, 1)
        assertFalse(app.getSharedPreferences("setting", 0).getBoolean("direct_open", true))
        assertEquals("false", Analytics.getInstance(a).params["direct_open"])
    }

    @Test
    fun chooseBrowserListsBrowsersAndShowsTheChosenOne() {
        install("org.mozilla.firefox", "Firefox")
        val a = settings()
        // With no browser chosen, the row reads let me choose.
        assertEquals(a.getString(R.string.setting_choose_browser_let_me_choose), text(row(a, 2), R.id.tv_setting_desc_browser))
        fun choices(): List<String> {
            tap(a, 2)
            // The dialog's list is laid out through the main looper, so the looper is drained
            // before the children are read.
            idle()
            val rv = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.browser_list)
            return (0 until rv.childCount).map { text(rv.getChildAt(it), R.id.label) }
        }
        // With one browser installed, the list holds only that browser and no let-me-choose entry.
        assertEquals(listOf("Firefox"), choices())
        ShadowDialog.getLatestDialog().dismiss()
        install("com.android.chrome", "Chrome")
        val shown = choices()
        // With two installed, let me choose comes first and the browsers follow in any order,
        // hence the set comparison.
        assertEquals(listOf(a.getString(R.string.setting_choose_browser_let_me_choose)), shown.take(1))
        assertEquals(setOf("Firefox", "Chrome"), shown.drop(1).toSet())
        val rv = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.browser_list)
        // Looked up by label because the browser order is not fixed.
        rv.getChildAt(shown.indexOf("Chrome")).findViewById<View>(R.id.browser_item).performClick()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // Picking a browser closes the dialog and stores its label under chosen_browser_name.
        assertEquals("Chrome", app.getSharedPreferences("setting", 0).getString("chosen_browser_name", null))
        idle()
        // The row description shows the chosen label once the looper has run.
        assertEquals("Chrome", text(row(a, 2), R.id.tv_setting_desc_browser))
    }

    @Test
    fun aboutShowsVersionOpensLinksAndLicencesAndCloses() {
        val a = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        assertEquals("About", (bar(a, R.id.tv_title) as TextView).text.toString())
        // The version text follows the seven-digit split checked in
        // versionTextSplitsOnlySevenDigitCodes.
        assertEquals("Version 1.0.1.0042", text(a.window.decorView, R.id.tv_product_version))
        assertEquals("Privacy Notice", text(a.window.decorView, R.id.tv_open_privacy))
        val links = listOf(R.id.tv_open_eula, R.id.tv_open_privacy, R.id.tv_dcn).map {
            a.findViewById<View>(it).performClick()
            shadowOf(a).nextStartedActivity.dataString
        }
        // Same three pages as on the EULA screen, from the shared builders.
        assertEquals(listOf(eulaUrl(), privacyUrl(), dcnUrl()), links)

        a.findViewById<View>(R.id.tv_open_ssl).performClick()
        val toLicences = shadowOf(a).nextStartedActivity
        assertEquals(ThirdPartyLicenseActivity::class.java.name, toLicences.component!!.className)
        // The license screen is built from the very intent About started.
        val l = Robolectric.buildActivity(ThirdPartyLicenseActivity::class.java, toLicences).setup().get()
        assertEquals("Third-party licenses", (bar(l, R.id.tv_title) as TextView).text.toString())
        assertEquals("file:///android_asset/3plinfo.html", shadowOf(l.findViewById<WebView>(R.id.wv_license)).lastLoadedUrl)
        // Reads the asset directly to show the page exists with the expected title, since the
        // WebView shadow only records the loaded URL.
        assertTrue(l.assets.open("3plinfo.html").reader().readText().contains("<title>Third-party licenses</title>"))
        bar(l, R.id.iv_back).performClick()
        assertTrue(l.isFinishing)

        bar(a, R.id.iv_back).performClick()
        assertTrue(a.isFinishing)
    }

    @Test
    fun versionTextSplitsOnlySevenDigitCodes() {
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        // A seven-digit code splits into its first, second and third digits, then the last four,
        // so 1234567 gives 1.2.3.4567; six- and eight-digit codes are shown unchanged.
        for ((code, want) in listOf(1234567 to "1.2.3.4567", 123456 to "123456", 12345678 to "12345678")) {
            // versionCode is deprecated but is still the field written here.
            @Suppress("DEPRECATION")
            info.versionCode = code
            val a = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
            assertEquals("Version $want", text(a.window.decorView, R.id.tv_product_version))
        }
    }

    @Test
    fun tipShowsWithoutActionBarAndATapCloses() {
        val t = Robolectric.buildActivity(TipActivity::class.java).setup().get()
        // The tip screen hides its action bar, and a tap anywhere on the root layout closes it.
        assertFalse(t.supportActionBar!!.isShowing)
        assertEquals(View.VISIBLE, t.findViewById<View>(R.id.iv_tip).visibility)
        t.findViewById<View>(R.id.rl_tip).performClick()
        assertTrue(t.isFinishing)
    }
}
