/*
 * Exercises the EULA and permission screens under Robolectric. The internal URL builders give the
 * expected help pages for each locale. eulaLinks taps the three link views on a freshly set-up
 * EULA screen and collects what each one opens. The permission helpers build the permission screen
 * with or without the camera extra. Every test calls startApp first. The telemetry test rewires
 * the shared HTTP client's dispatcher through reflection and always restores it in a finally
 * block, so later tests see the normal client. The locale test likewise saves and puts back the
 * global license type.
 */
package com.pelsavio.qrscan.screens

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.pelsavio.qrscan.QrScanPrefs
import com.pelsavio.qrscan.R
import com.pelsavio.qrscan.activity.EulaActivity
import com.pelsavio.qrscan.activity.PermissionActivity
import com.pelsavio.qrscan.awaitValue
import com.pelsavio.qrscan.startApp
import com.pelsavio.qrscan.utils.LocaleMapper
import com.pelsavio.qrscan.utils.AppConfig
import com.pelsavio.qrscan.utils.tclog.HttpClientFactory
import okhttp3.Dispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowToast

/**
 * Shared base of the expected help pages; the builders are internal so the About screen test can
 * check the same three pages.
 */
internal const val IKB = "https://docs.example.com/help?target="
/**
 * id defaults to the standard agreement document, so only the license-type case passes another id;
 * locale is the normalized uppercase form, such as FR-FR, that LocaleMapper produces.
 */
internal fun eulaUrl(id: String = "EULA", locale: String = "EN-US") = "${IKB}Full&product=TMMS25&id=$id&locale=$locale"
internal fun privacyUrl(locale: String = "EN-US") = "${IKB}Full&product=TMMS25&id=LGLPriv&locale=$locale"
internal fun dcnUrl(locale: String = "EN-US") = "${IKB}GDPR&product=TMQR&id=LGLDataCollect&locale=$locale"

/**
 * Runs under Robolectric with the application created lazily, so each test starts it through
 * startApp before building activities.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class EulaPermissionTest {

    /**
     * Builds a fresh EULA screen and returns the data of the view intent each link starts, in the
     * order agreement, privacy, data collection; the menu must be hidden on this screen.
     */
    private fun eulaLinks(): List<String?> {
        startApp()
        val eula = Robolectric.buildActivity(EulaActivity::class.java).setup().get()
        assertEquals(View.GONE, eula.findViewById<View>(R.id.rl_menu).visibility)
        return listOf(R.id.tv_license_agreement, R.id.tv_privacy, R.id.tv_dcn).map {
            // nextStartedActivity removes the intent it returns, so reading it right after each
            // click pairs every link with its own intent.
            eula.findViewById<View>(it).performClick()
            shadowOf(eula).nextStartedActivity.also { i -> assertEquals(Intent.ACTION_VIEW, i.action) }.dataString
        }
    }

    @Test
    fun eulaLinksOpenEulaPrivacyAndDataCollectionPages() {
        assertEquals(listOf(eulaUrl(), privacyUrl(), dcnUrl()), eulaLinks())
    }

    @Test
    @Config(qualifiers = "fr-rCA")
    fun linksCarryTheMappedLocale() {
        // The fr-rCA device locale maps to FR-FR for all three pages, the same result the mapper
        // table below gives for fr_CA.
        assertEquals(listOf(eulaUrl(locale = "FR-FR"), privacyUrl("FR-FR"), dcnUrl("FR-FR")), eulaLinks())
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    fun japanesePremiumGetsTheCesspEula() {
        // Only the agreement page is checked; under ja-rJP it uses the other document id and
        // JA-JP.
        assertEquals(eulaUrl("CESSPEULA", "JA-JP"), eulaLinks()[0])
    }

    @Test
    fun localeMapFollowsLanguageSetAllAndFallsBackToEnUs() {
        startApp()
        // Regional variants collapse to one locale per language, for example es_US to ES-ES, pt_PT
        // to PT-BR and zh_SG to ZH-CN. The Hant script tag picks ZH-TW. An unlisted language, or a
        // bare language code such as fr, falls back to EN-US. src serves as the failure message.
        mapOf(
            "en_GB" to "EN-US", "fr_CA" to "FR-FR", "es_US" to "ES-ES", "de_AT" to "DE-DE", "pt_PT" to "PT-BR",
            "ru_RU" to "RU-RU", "zh_SG" to "ZH-CN", "zh_TW_#Hant" to "ZH-TW", "ja_JP" to "JA-JP", "ko_KR" to "KO-KR",
            "vi_VN" to "VI-VN", "sv_SE" to "EN-US", "fr" to "EN-US"
        ).forEach { (src, want) -> assertEquals(src, want, LocaleMapper.normalizeLocale(src)) }
        // The license type is global state, so it is saved here and put back in finally whatever
        // the assertion does.
        val type = AppConfig.currentLicenseType
        try {
            AppConfig.currentLicenseType = 1
            // With license type 1 the mapper returns JA-JP even for a French locale, overriding
            // the table above.
            assertEquals("JA-JP", LocaleMapper.normalizeLocale("fr_FR"))
        } finally {
            AppConfig.currentLicenseType = type
        }
    }

    @Test
    fun acceptStoresAcceptanceAndSendsAcceptEulaTelemetry() {
        startApp()
        // Holds the app's HTTP calls in the client's queue (nothing leaves the machine) to read them.
        val dispatcher = HttpClientFactory.client.dispatcher()
        // The field is written by reflection because the dispatcher's public setter rejects values
        // below one.
        val max = Dispatcher::class.java.getDeclaredField("maxRequests").apply { isAccessible = true }
        val old = max.getInt(dispatcher)
        // With a limit of zero the dispatcher never moves enqueued calls to running, so each async
        // request stays in the ready queue that queuedCalls() reports.
        max.setInt(dispatcher, 0)
        try {
            val eula = Robolectric.buildActivity(EulaActivity::class.java).setup().get()
            eula.findViewById<View>(R.id.btn_accept_eula).performClick()
            // Acceptance is stored at once on the click, independent of the network request.
            assertTrue(QrScanPrefs.isEulaAccepted())
            // Polls the held requests for up to 5000 ms until one carries the accept event; the
            // page and info parameters are then checked on that same request.
            val url = awaitValue(5000) {
                dispatcher.queuedCalls().map { it.request().url() }
                    .firstOrNull { it.queryParameter("event") == "6163636570745f65756c61" } // "accept_eula"
            }
            assertEquals("65756c615f70616765", url!!.queryParameter("page")) // "eula_page"
            // The info parameter must be a JSON object whose Source is empty.
            assertEquals("{\"Source\":\"\"}", url.queryParameter("info"))
        } finally {
            (Dispatcher::class.java.getDeclaredField("readyAsyncCalls").apply { isAccessible = true }
                .get(dispatcher) as MutableCollection<*>).clear()
            // The ready queue was emptied just above, so restoring the old limit cannot release
            // the held requests on a later enqueue.
            max.setInt(dispatcher, old)
        }
    }

    /**
     * A null camera leaves the extra out; the test below expects that case to behave as camera
     * mode, with the close link hidden.
     */
    private fun permission(camera: Boolean?): PermissionActivity {
        startApp()
        val intent = Intent().apply { camera?.let { putExtra("isCameraPer", it) } }
        return Robolectric.buildActivity(PermissionActivity::class.java, intent).setup().get()
    }

    private fun text(a: PermissionActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test
    fun cameraModeAsksForCameraThenRequestsItOrOpensAppSettings() {
        val a = permission(null)
        assertEquals(a.getString(R.string.permission_str1), text(a, R.id.tv_str1_per))
        assertEquals(a.getString(R.string.permission_str3), text(a, R.id.btn_permission))
        assertEquals(View.GONE, a.findViewById<View>(R.id.tv_close).visibility)

        // Never asked before, so no rationale is due yet: the system asks.
        shadowOf(a.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false)
        a.findViewById<View>(R.id.btn_permission).performClick()
        // With no rationale due and no extra, the screen asks the system with request code 2 and
        // shows no toast.
        assertEquals(2, shadowOf(a).lastRequestedPermission.requestCode)
        assertNull(ShadowToast.getTextOfLatestToast())

        // With the camera extra set and a rationale due, it also requests CAMERA alone with code
        // 2, then finishes right after asking.
        val asked = permission(true)
        shadowOf(asked.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        asked.findViewById<View>(R.id.btn_permission).performClick()
        val req = shadowOf(asked).lastRequestedPermission
        assertEquals(2, req.requestCode)
        assertEquals(listOf(Manifest.permission.CAMERA), req.requestedPermissions.toList())
        assertTrue(asked.isFinishing)

        // With the extra set and no rationale due, the screen opens this package's app details
        // settings with a toast instead of requesting.
        val b = permission(true)
        shadowOf(b.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false)
        b.findViewById<View>(R.id.btn_permission).performClick()
        val settings = shadowOf(b).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.pelsavio.qrscan", settings.dataString)
        assertEquals(b.getString(R.string.tap_per_allow_camera), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(b).lastRequestedPermission)
    }

    @Test
    fun photoModeAsksForPhotosAndReturnsGrantOrClose() {
        val a = permission(false)
        assertEquals(a.getString(R.string.permission_str4), text(a, R.id.tv_str1_per))
        assertEquals(a.getString(R.string.permission_str5), text(a, R.id.tv_str2_per))
        assertEquals(a.getString(R.string.permission_str6), text(a, R.id.btn_permission))
        // Photo mode shows its own texts and, unlike camera mode, a visible close link.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tv_close).visibility)

        val photos = Manifest.permission.READ_MEDIA_IMAGES
        shadowOf(a.packageManager).setShouldShowRequestPermissionRationale(photos, true)
        a.findViewById<View>(R.id.btn_permission).performClick()
        val req = shadowOf(a).lastRequestedPermission
        // Photo requests use code 3 and ask only for READ_MEDIA_IMAGES.
        assertEquals(3, req.requestCode)
        assertEquals(listOf(photos), req.requestedPermissions.toList())
        // A denial keeps the screen open for another try; only a grant finishes it with result
        // code 1 and isGranted true.
        a.onRequestPermissionsResult(3, arrayOf(photos), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertFalse(a.isFinishing)
        a.onRequestPermissionsResult(3, arrayOf(photos), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(1, shadowOf(a).resultCode)
        // The default false makes this pass only if the extra is present and true.
        assertTrue(shadowOf(a).resultIntent.getBooleanExtra("isGranted", false))
        assertTrue(a.isFinishing)

        val b = permission(false)
        b.findViewById<View>(R.id.tv_close).performClick()
        assertEquals(1, shadowOf(b).resultCode)
        // The default true makes this pass only if the extra is present and false, so closing
        // reports an explicit refusal under the same result code 1.
        assertFalse(shadowOf(b).resultIntent.getBooleanExtra("isGranted", true))
        assertTrue(b.isFinishing)

        val c = permission(false)
        // As in camera mode, no rationale due sends the user to app settings, here with the
        // photo-specific toast.
        shadowOf(c.packageManager).setShouldShowRequestPermissionRationale(photos, false)
        c.findViewById<View>(R.id.btn_permission).performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(c).nextStartedActivity.action)
        assertEquals(c.getString(R.string.tap_per_allow_photo), ShadowToast.getTextOfLatestToast())
    }
}
