/*
 * Drives BarcodeCaptureActivity under Robolectric: camera frames turned into result launches,
 * camera and storage permission flows and their counters, flash and pinch zoom, picture picking
 * and sharing, the update check, the rating dialog and the promotion banner. CameraManager keeps
 * the camera, the last frame and the preview size in static fields shared by all tests, so setUp
 * clears them and registers a camera before any activity opens. The camera opens only once
 * permission is granted and surfaceCreated has been called by hand. Frames are then pushed through
 * the shadow camera's preview callback. Results are read from started intents, often through
 * awaitStarted, which waits for the next one.
 */
package com.pelsavio.qrscan.scan

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_MEDIA_IMAGES
import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.Intent
import android.content.pm.FeatureInfo
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.hardware.Camera
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.InputDevice
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.animation.Animation
import android.widget.ImageView
import camera.CameraManager
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.pelsavio.qrscan.QrScanPrefs
import com.pelsavio.qrscan.R
import com.pelsavio.qrscan.activity.BarcodeCaptureActivity
import com.pelsavio.qrscan.activity.PermissionActivity
import com.pelsavio.qrscan.activity.ResultActivity
import com.pelsavio.qrscan.activity.SettingActivity
import com.pelsavio.qrscan.awaitStarted
import com.pelsavio.qrscan.model.BarcodeDriverLicense
import com.pelsavio.qrscan.model.BarcodeEmail
import com.pelsavio.qrscan.awaitValue
import com.pelsavio.qrscan.startApp
import com.pelsavio.qrscan.vision.camera.CameraSourcePreview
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSurfaceView

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class BarcodeCaptureActivityTest {
    /**
     * Set in setUp from startApp and used to grant permissions, add features and resolve colours.
     */
    private lateinit var app: Application

    @Before
    fun setUp() {
        app = startApp()
        // Without these resets, a camera or frame left by an earlier test could satisfy the
        // assertions here.
        CameraManager.camera = null
        CameraManager.picData = null
        CameraManager.previewSize = null
        // Camera id 0, facing 0 (CAMERA_FACING_BACK in the Camera API) and turned 90 degrees, so
        // the activity finds a camera to open.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = 0; orientation = 90 })
        feature(PackageManager.FEATURE_CAMERA) // a device lists its features; Robolectric's lists none
    }

    /**
     * Adds a named feature to the shadow package manager; used for the camera here and for the
     * flash later.
     */
    private fun feature(name: String) = shadowOf(app.packageManager).addSystemAvailableFeature(FeatureInfo().apply { this.name = name })

    /**
     * Grants CAMERA unless asked not to, and returns the controller so tests can pause and resume
     * the same activity.
     */
    private fun open(granted: Boolean = true, intent: Intent? = null): ActivityController<BarcodeCaptureActivity> {
        if (granted) shadowOf(app).grantPermissions(CAMERA)
        return Robolectric.buildActivity(BarcodeCaptureActivity::class.java, intent).setup()
    }

    /** Robolectric never creates the preview's surface; Android would, once the window shows. */
    private fun surfaceCreated(a: Activity) {
        // The preview's first child is the SurfaceView whose holder callbacks open the camera.
        val sv = a.findViewById<CameraSourcePreview>(R.id.preview).getChildAt(0) as SurfaceView
        val h = Shadow.extract<ShadowSurfaceView>(sv).fakeSurfaceHolder
        // The callbacks are copied into a list first, so a callback that changes the holder's set
        // cannot disturb the loop.
        h.callbacks.toList().forEach { it.surfaceCreated(h) }
    }

    /** Shows the camera a 640x480 NV21 frame with the code drawn in its middle. */
    private fun show(text: String, format: BarcodeFormat = BarcodeFormat.QR_CODE) {
        // A QR code is drawn 300 square and any other format 560 by 300, which gives linear codes
        // width; both fit the 640 by 480 frame.
        val m = MultiFormatWriter().encode(text, format, if (format == BarcodeFormat.QR_CODE) 300 else 560, 300)
        val w = 640
        val h = 480
        // NV21 holds w*h luminance bytes followed by w*h/2 chroma bytes. -1 is full white
        // luminance and -128 neutral chroma, so the frame starts blank.
        val nv21 = ByteArray(w * h * 3 / 2) { if (it < w * h) -1 else -128 }
        for (y in 0 until m.height) for (x in 0 until m.width)
            // Dark modules get luminance 0, centred: a 300-square QR starts at column (640-300)/2
            // = 170 and row (480-300)/2 = 90.
            if (m[x, y]) nv21[(y + (h - m.height) / 2) * w + x + (w - m.width) / 2] = 0
        // Feeds the frame to the callback the activity registered, which exists only after the
        // camera was opened.
        shadowOf(CameraManager.camera).invokePreviewCallback(nv21)
    }

    private fun lineColor(a: Activity) = a.findViewById<ImageView>(R.id.scan_line_down).colorFilter
    /**
     * The expected scan-line filter; filters compare by colour and mode, which is what the
     * line-colour assertions rely on.
     */
    private fun tint(color: Int) = PorterDuffColorFilter(app.getColor(color), PorterDuff.Mode.SRC_ATOP)

    @Test
    fun qrCodeShownToTheCameraOpensResultOnceWithUrlType() {
        val a = open().get()
        surfaceCreated(a)
        val camera = CameraManager.camera!!
        // Surface creation alone starts the preview, requests autofocus and starts a white,
        // endlessly repeating scan line.
        assertTrue(shadowOf(camera).isPreviewing)
        assertTrue(shadowOf(camera).hasRequestedAutoFocus())
        assertEquals(tint(R.color.white), lineColor(a))
        assertEquals(Animation.INFINITE, a.findViewById<ImageView>(R.id.scan_line_down).animation.repeatCount)

        show("https://example.org/a")
        val result = awaitStarted(a)!!
        assertEquals(ResultActivity::class.java.name, result.component!!.className)
        assertEquals("https://example.org/a", result.getStringExtra("barcode_raw_value"))
        assertEquals("https://example.org/a", result.getStringExtra("barcode_display_value"))
        // A URL code gives value format 8, and a QR frame gives barcode_format 256.
        assertEquals(8, result.getIntExtra("barcode_value_format", 0))
        assertEquals(256, result.getIntExtra("barcode_format", 0))
        // screenWidth carries the preview view's width.
        assertEquals(a.findViewById<View>(R.id.preview).width, result.getIntExtra("screenWidth", -1))
        // The frame and its size stay for the result picture; the scan line stops, green.
        assertEquals(640 * 480 * 3 / 2, CameraManager.picData.size)
        assertEquals(listOf(640, 480), CameraManager.previewSize.let { listOf(it.width, it.height) })
        assertEquals(tint(R.color.green), lineColor(a))
        // Long.MIN_VALUE is the start time a cancelled Animation keeps.
        assertEquals(Long.MIN_VALUE, a.findViewById<ImageView>(R.id.scan_line_down).animation.startTime)

        show("https://example.org/a")
        // The same frame again within 600 ms starts nothing: after a hit, scanning stays off until
        // the activity resumes.
        assertNull(awaitStarted(a, 600))
    }

    @Test
    fun resultCarriesWifiEmailAndLicenceExtras() {
        val c = open()
        val a = c.get()
        surfaceCreated(a)
        // Each result leaves scanning off, so every further code needs a pause and resume first.
        fun next(text: String, format: BarcodeFormat = BarcodeFormat.QR_CODE): Intent {
            c.pause().resume() // back from the result screen: scanning again
            Thread.sleep(100)
            show(text, format)
            return awaitStarted(a)!!
        }
        val wifi = next("WIFI:T:WPA;S:home;P:secret;;")
        // A WPA code gives value format 9 and Wi-Fi type 2.
        assertEquals(listOf(9, 2), listOf(wifi.getIntExtra("barcode_value_format", 0), wifi.getIntExtra("barcode_wifi_type", 0)))
        assertEquals(listOf("home", "secret"), listOf(wifi.getStringExtra("barcode_wifi_ssid"), wifi.getStringExtra("barcode_wifi_p")))
        // Only the extras for the detected content type are added.
        assertFalse(wifi.hasExtra("barcode_email") || wifi.hasExtra("barcode_driver_license_data"))

        val mail = next("MATMSG:TO:a@example.org;SUB:Hi;BODY:See you;;")
        // The decoded e-mail travels as a parcelable that must equal a BarcodeEmail built from the
        // same fields.
        assertEquals(BarcodeEmail(0, "a@example.org", "Hi", "See you"), mail.getParcelableExtra<BarcodeEmail>("barcode_email"))
        assertFalse(mail.hasExtra("barcode_driver_license_data"))

        // A PDF417 code with a licence-style payload gives value format 12 and a parcelled
        // BarcodeDriverLicense.
        val dl = next("@\n\u001e\rANSI 636014040002DL00410278ZC03190024DLDAQD1234562\nDCSSAMPLE\nDACJOHN\nDAJCA\r", BarcodeFormat.PDF_417)
        assertEquals(12, dl.getIntExtra("barcode_value_format", 0))
        val license = dl.getParcelableExtra<BarcodeDriverLicense>("barcode_driver_license_data")!!
        assertEquals(listOf("DL", "JOHN", "SAMPLE", "CA", "D1234562"),
            listOf(license.documentType, license.firstName, license.lastName, license.addressState, license.licenseNumber))
    }

    @Test
    fun cameraPermissionIsAskedWithCode2CountedAndSendsToThePermissionScreen() {
        val c = open(granted = false)
        val a = c.get()
        val sa = shadowOf(a)
        // The camera is asked for with request code 2.
        assertEquals(2, sa.lastRequestedPermission.requestCode)
        assertEquals(listOf(CAMERA), sa.lastRequestedPermission.requestedPermissions.toList())
        // Robolectric records the system permission dialog as a started intent with this action.
        // Popping it leaves the queue empty for the next check.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", sa.nextStartedActivity.action)
        assertNull(sa.nextStartedActivity) // no permission screen before the first answer
        // Read again on every call, because the counter changes as the test goes on.
        val count = { a.getSharedPreferences("reauest_permission_recard", 0).getInt("hasRequestCameraCount", 0) }

        a.onRequestPermissionsResult(2, arrayOf(CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(1, count())
        // The first denial raises the counter to 1 and sends the user to PermissionActivity; the
        // following resume does so again.
        assertEquals(PermissionActivity::class.java.name, sa.nextStartedActivity.component!!.className)
        c.pause().resume()
        assertEquals(PermissionActivity::class.java.name, sa.nextStartedActivity.component!!.className)
        surfaceCreated(a)
        // A surface without camera permission opens no camera.
        assertNull(CameraManager.camera)

        shadowOf(app).grantPermissions(CAMERA)
        a.onRequestPermissionsResult(2, arrayOf(CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // A granted answer raises the counter as well, to 2, and launches nothing.
        assertEquals(2, count())
        assertNull(sa.nextStartedActivity)
        c.pause().resume() // the system dialog closes
        // The resume after granting opens the camera and starts previewing, with no second surface
        // callback needed.
        assertTrue(shadowOf(CameraManager.camera!!).isPreviewing)
    }

    @Test
    fun flashButtonSwitchesTheTorchWhereThereIsAFlash() {
        val a = open().get()
        surfaceCreated(a)
        val camera = CameraManager.camera!!
        // The camera claims torch support, but without FEATURE_CAMERA_FLASH the clicks only switch
        // the icon.
        shadowOf(camera.parameters).setSupportedFlashModes("off", "torch")
        val button = a.findViewById<View>(R.id.flash_button)
        // Reads the resource id the flash icon's drawable was made from.
        val icon = { shadowOf(a.findViewById<ImageView>(R.id.flash_icon).drawable).createdFromResId }
        button.performClick()
        assertEquals(R.mipmap.icon_flash_on, icon())
        assertEquals("auto", camera.parameters.flashMode) // no flash: the camera is left as it is
        button.performClick()
        assertEquals(R.mipmap.icon_flash_off, icon())

        // With the flash feature present, each click sets the flash mode and icon together. The
        // icon continues from the off state the first two clicks left.
        feature(PackageManager.FEATURE_CAMERA_FLASH)
        button.performClick()
        assertEquals("torch", camera.parameters.flashMode)
        assertEquals(R.mipmap.icon_flash_on, icon())
        button.performClick()
        assertEquals("off", camera.parameters.flashMode)
        assertEquals(R.mipmap.icon_flash_off, icon())
    }

    /** Two fingers: down at spans[0] apart, then moved to each further span, then lifted. */
    private fun pinch(a: Activity, vararg spans: Float) {
        // Builds a touch event with n finger pointers at y 200, pointer i at x 50 + i*span, so
        // span is the distance between the two fingers.
        fun ev(action: Int, n: Int, span: Float) = MotionEvent.obtain(0, 0, action, n,
            Array(n) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } },
            Array(n) { MotionEvent.PointerCoords().apply { x = 50f + it * span; y = 200f } },
            0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0)
        // Pointer-down and pointer-up must name their pointer in the action's index bits; index 1
        // is the second finger.
        val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
        a.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 1, 0f))
        a.dispatchTouchEvent(ev(MotionEvent.ACTION_POINTER_DOWN or second, 2, spans[0]))
        // Each move changes the finger distance, and the ratio to the first span is the scale the
        // activity sees.
        for (s in spans.drop(1)) a.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, 2, s))
        a.dispatchTouchEvent(ev(MotionEvent.ACTION_POINTER_UP or second, 2, spans.last()))
        a.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, 1, 0f))
    }

    @Test
    fun pinchZoomsTheCameraWithinItsRange() {
        val a = open().get()
        surfaceCreated(a)
        val camera = CameraManager.camera!!
        // Set through the raw parameter keys, so zoom support, a maximum of 30 and a zoom of 0 are
        // reported to the activity.
        camera.parameters.apply { set("zoom-supported", "true"); set("max-zoom", "30"); set("zoom", "0") }
        pinch(a, 100f, 300f, 600f) // scale 2: (0 + 1) + 2 * 30 / 10 = 7, less one
        assertEquals(6, camera.parameters.zoom)
        pinch(a, 100f, 200f, 2000f) // scale 10: past the top
        // Scale 10 would go far past the top, so the zoom is clamped to the max-zoom of 30.
        assertEquals(30, camera.parameters.zoom)
        pinch(a, 100f, 600f, 300f) // scale 0.5: (30 + 1) / 2 = 15.5, rounded, less one
        assertEquals(15, camera.parameters.zoom)
    }

    @Test
    fun pictureFromThePickerOrSharedOpensResultWithItsUri() {
        val a = open().get()
        a.findViewById<View>(R.id.pick_image_button).performClick()
        // The picture button starts the system photo picker.
        val picker = shadowOf(a).nextStartedActivity
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.action)
        val picked = Uri.parse("content://media/external/images/media/7")
        // The picker's result is forwarded to ResultActivity, with the picked Uri as k_uri and
        // isImage set.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, Intent().setData(picked))
        val result = shadowOf(a).nextStartedActivity
        assertEquals(ResultActivity::class.java.name, result.component!!.className)
        assertTrue(result.getBooleanExtra("isImage", false))
        assertEquals(picked, result.getParcelableExtra<Uri>("k_uri"))

        val shared = Uri.parse("content://files/shared.png")
        // Opening with an ACTION_SEND image forwards the EXTRA_STREAM Uri straight away, with no
        // click.
        val b = open(intent = Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, shared)).get()
        val fromShare = shadowOf(b).nextStartedActivity
        assertEquals(ResultActivity::class.java.name, fromShare.component!!.className)
        assertTrue(fromShare.getBooleanExtra("isImage", false))
        assertEquals(shared, fromShare.getParcelableExtra<Uri>("k_uri"))
    }

    @Test
    fun withoutPhotoPickerStorageIsAskedWithCode3ThenPermissionScreenThenDocumentPicker() {
        val a = open().get()
        val sa = shadowOf(a)
        a.presenter.requestStoragePermission() // what the picture button does where there is no photo picker
        assertEquals(3, sa.lastRequestedPermission.requestCode)
        assertEquals(listOf(READ_MEDIA_IMAGES), sa.lastRequestedPermission.requestedPermissions.toList())
        // Pops the permission-dialog intent so the later reads see only what follows.
        sa.nextStartedActivity

        a.onRequestPermissionsResult(3, arrayOf(READ_MEDIA_IMAGES), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(1, a.getSharedPreferences("reauest_permission_recard", 0).getInt("hasRequestStorageCount", 0))
        val screen = sa.nextStartedActivityForResult
        assertEquals(PermissionActivity::class.java.name, screen.intent.component!!.className)
        // The denial raises the storage counter to 1. PermissionActivity is started for a result
        // with request code 2 and isCameraPer false.
        assertEquals(listOf(2, false), listOf(screen.requestCode, screen.intent.getBooleanExtra("isCameraPer", true)))
        a.presenter.requestStoragePermission() // asked before: the permission screen asks instead
        assertEquals(PermissionActivity::class.java.name, sa.nextStartedActivityForResult.intent.component!!.className)

        // An isGranted answer from the permission screen opens the document picker for images with
        // request code 1, whose Uri is forwarded like a picker's.
        sa.receiveResult(screen.intent, Activity.RESULT_OK, Intent().putExtra("isGranted", true))
        val docs = sa.nextStartedActivityForResult
        assertEquals(listOf(Intent.ACTION_OPEN_DOCUMENT, "image/*", 1), listOf(docs.intent.action, docs.intent.type, docs.requestCode))
        val picked = Uri.parse("content://docs/9")
        sa.receiveResult(docs.intent, Activity.RESULT_OK, Intent().setData(picked))
        val result = sa.nextStartedActivity
        assertEquals(ResultActivity::class.java.name, result.component!!.className)
        assertEquals(picked, result.getParcelableExtra<Uri>("k_uri"))
    }

    @Test
    fun updateCheckRunsWithCameraPermissionAndPlaysErrorLeavesTheScreenAsItIs() {
        // The update check leaves no other trace in this environment, so it is detected by a Play
        // Core log line naming AppUpdateService.
        val updateAsked = { ShadowLog.getLogsForTag("PlayCore").any { "AppUpdateService" in it.msg } }
        val a = open().get()
        // Runs the work posted to the main looper, the update check included.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(updateAsked())
        assertNull(shadowOf(a).nextStartedActivity)
        assertNull(ShadowDialog.getLatestDialog())
        // The update service's error opens nothing, shows no dialog, keeps the preview on screen
        // and stores no notice time.
        assertTrue(a.findViewById<View>(R.id.preview).isShown && !a.isFinishing)
        assertEquals(0L, QrScanPrefs.getLastUpdateNoticeTime())

        ShadowLog.clear()
        // Permissions granted earlier stay granted, so CAMERA is denied explicitly. The cleared
        // log means only the second activity's lines count.
        shadowOf(app).denyPermissions(CAMERA)
        open(granted = false)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(updateAsked())
    }

    @Test
    fun settingsButtonOpensSettings() {
        val a = open().get()
        a.findViewById<View>(R.id.settings_button).performClick()
        assertEquals(SettingActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    /**
     * Polls for a showing dialog that differs from prev, so a dialog from an earlier round is not
     * counted twice.
     */
    private fun awaitDialog(prev: Dialog?, ms: Long = 3000): Dialog? =
        awaitValue(ms) { ShadowDialog.getLatestDialog()?.takeIf { it !== prev && it.isShowing } }

    @Test
    fun ratingIsOfferedAfterAResultWhileNotRatedAndUnderSixCloses() {
        // A shared image makes the activity start ResultActivity at once, which gives an intent to
        // answer.
        val shared = Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.parse("content://f/1"))
        val a = open(intent = shared).get()
        val toResult = shadowOf(a).nextStartedActivity
        val setting = a.getSharedPreferences("setting", 0)
        var last: Dialog? = null
        // Plays ResultActivity returning with should_show_Rating. It waits 3000 ms when a dialog
        // is expected and only 500 when none should come, then remembers the dialog it found.
        fun back(rating: Boolean = true, offered: Boolean = true): Dialog? {
            shadowOf(a).receiveResult(toResult, Activity.RESULT_OK, Intent().putExtra("should_show_Rating", rating))
            return awaitDialog(last, if (offered) 3000 else 500)?.also { last = it }
        }
        // Play's review answers with an error here, so the app's own dialog is offered.
        var dialog = back() as ConfirmDialog
        dialog.findViewById<View>(R.id.confirm_negative).performClick()
        assertFalse(dialog.isShowing)
        // Declining closes the dialog and raises close_times to 1; a return without the rating
        // flag offers nothing.
        assertEquals(1, setting.getInt("close_times", 0))
        assertNull(back(rating = false, offered = false))

        setting.edit().putInt("close_times", 5).commit()
        back()!!.findViewById<View>(R.id.confirm_negative).performClick()
        // From 5, one more decline reaches 6, after which no dialog is offered even with the
        // rating flag.
        assertEquals(6, setting.getInt("close_times", 0))
        assertNull(back(offered = false))

        setting.edit().putInt("close_times", 0).commit()
        dialog = back() as ConfirmDialog
        dialog.findViewById<View>(R.id.confirm_positive).performClick()
        assertFalse(dialog.isShowing)
        // Accepting starts the store page for this app's own package from the application and sets
        // has_rated, which stops later offers.
        val store = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=" + app.packageName, store.dataString)
        assertTrue(setting.getBoolean("has_rated", false))
        assertNull(back(offered = false))
    }

    @Test
    fun promotionBannerShowsAsThePrefsSayAndItsButtonsWork() {
        // Written before the activity opens, because the banner's state is settled when it first
        // resumes.
        MMKV.mmkvWithID("ad_promote").apply {
            encode("first_scan", false)
            encode("ad_promote_scan_time_count", 3)
            encode("ad_promote_in_main_timer", 0L)
        }
        val c = open()
        val a = c.get()
        val banner = a.findViewById<View>(R.id.promote_layout)
        assertEquals(View.VISIBLE, banner.visibility)
        a.findViewById<View>(R.id.promote_button).performClick()
        val store = shadowOf(a).nextStartedActivity
        // The promotion button opens the URL from tmms_global_url in the store package.
        assertEquals(listOf(Intent.ACTION_VIEW, "com.android.vending", app.getString(R.string.tmms_global_url)),
            listOf(store.action, store.`package`, store.dataString))
        a.findViewById<View>(R.id.promote_close_button).performClick()
        assertEquals(View.INVISIBLE, banner.visibility)
        c.pause().resume() // shown: the count starts again, so not on the next resume
        assertEquals(View.INVISIBLE, banner.visibility)
    }
}
