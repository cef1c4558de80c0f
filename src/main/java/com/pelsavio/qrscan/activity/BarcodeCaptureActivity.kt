/*
 * Runs the camera barcode-scanning screen and hands nearly all work to the injected
 * BarcodeCapturePresenter. It gives the presenter the camera preview and passes on lifecycle
 * events: resume restarts the camera, pause pauses it and destroy releases it. It also passes on
 * permission results, activity results, picked or shared images and detector callbacks. The
 * presenter reports back through the BarcodeCaptureView methods, which switch the scan-line
 * animation, flash icon, rating prompt and resume behaviour. Besides scanning, each resume may
 * show a promotion banner and offer a flexible in-app update.
 */
package com.pelsavio.qrscan.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import app.binding.ActivityBarcodeCaptureBinding
import barcode.result.BarcodeParseResult
import com.google.android.gms.tasks.Task
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory
import com.pelsavio.qrscan.Constants
import com.pelsavio.qrscan.QrScanPrefs
import com.pelsavio.qrscan.R
import com.pelsavio.qrscan.activity.presenter.BarcodeCapturePresenter
import com.pelsavio.qrscan.barcodescanner.BarcodeGraphic
import com.pelsavio.qrscan.utils.CommonUtils
import com.pelsavio.qrscan.utils.DpUtils
import com.pelsavio.qrscan.utils.PromotionHelper
import com.pelsavio.qrscan.vision.camera.CameraSourcePreview
import com.pelsavio.qrscan.vision.camera.GraphicOverlay
import view.BarcodeCaptureView
import detector.BarcodeDetector
import dialog.ConfirmDialog
import di.BarcodeCaptureModule
import di.DaggerBarcodeCaptureComponent
import java.util.Timer
import java.util.TimerTask
import javax.inject.Inject

class BarcodeCaptureActivity : BasePresenterActivity<BarcodeCapturePresenter>(),
    BarcodeCaptureView, BarcodeDetector.Listener {

    companion object {
        /**
         * Held in the companion object, so one reference is shared by every instance.
         * onScanSuccess cancels whichever task the most recent onResume stored.
         */
        private var scanTimeoutTask: TimerTask? = null
    }

    private var scanRevision = 1
    private var scanMode = 1

    /**
     * Delay in milliseconds before the timeout task runs. It stays 0 here, so the task fires
     * almost as soon as onResume schedules it.
     */
    private var timerDelay = 0
    private var scanTimer: Timer? = null

    private var graphicOverlay: GraphicOverlay? = null
    /**
     * One-shot switch set by the presenter. When false, the next onResume skips restartCamera and
     * sets it back to true, so later resumes restart the camera again.
     */
    private var resumeRefreshEnabled: Boolean = true
    private var scaleDetector: ScaleGestureDetector? = null
    private var gestureDetector: GestureDetector? = null
    private var topLayout: FrameLayout? = null


    /**
     * Both animations are created only in startScanLineAnimation, so stopScanAnim must not run
     * before the first resume or its non-null assertions throw.
     */
    private var scanLineDownAnimation: TranslateAnimation? = null
    private var scanLineUpAnimation: TranslateAnimation? = null

    @Inject
    override lateinit var presenter: BarcodeCapturePresenter
    private lateinit var binding: ActivityBarcodeCaptureBinding
    private lateinit var updateResultLauncher: ActivityResultLauncher<IntentSenderRequest>


    /**
     * Returns early unless the store channel is "gp" and camera permission is granted. The update
     * info then arrives asynchronously, and a flexible update is started only when one is
     * available, allowed, and more than 24 hours have passed since the last notice. Example: a
     * notice stored at time T and a callback at T+86,400,000 ms gives a difference equal to the
     * limit, so it still returns. The notice time is saved only after the flow starts, and
     * updateResultLauncher must already be registered.
     */
    private fun checkForUpdate() {
        if (Constants.storeChannel() != "gp") {
            return
        }
        val permissionCheck = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.CAMERA
        )
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            return
        }
        val appUpdateManager = AppUpdateManagerFactory.create(this)
        appUpdateManager.appUpdateInfo.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE) {
                return@addOnSuccessListener
            }
            if (!appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                return@addOnSuccessListener
            }
            val updateNoticeTime: Long = QrScanPrefs.getLastUpdateNoticeTime()
            if (System.currentTimeMillis() - updateNoticeTime <= 24 * 60 * 60 * 1000L) {
                return@addOnSuccessListener
            }
            appUpdateManager.startUpdateFlowForResult(
                appUpdateInfo,
                updateResultLauncher,
                AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build()
            )
            QrScanPrefs.setLastUpdateNoticeTime(System.currentTimeMillis())
        }
    }




    /**
     * Turns raw screen coordinates into overlay coordinates by subtracting the overlay's on-screen
     * origin and dividing by its scale factor. Example: raw x 540, overlay left edge 0 and scale 2
     * give 270. Every graphic is cast to BarcodeGraphic, so any other type throws. It returns
     * false in every case, so the tap listener falls back to the default handling.
     */
    private fun onTapAt(x: Float, y: Float): Boolean {
        val screenLoc = IntArray(2)
        graphicOverlay!!.getLocationOnScreen(screenLoc)
        val xReal: Float = (x - screenLoc[0]) / graphicOverlay!!.scaleFactor
        val yReal: Float = (y - screenLoc[1]) / graphicOverlay!!.scaleFactor
        for (graphic in graphicOverlay!!.graphics) {
            graphic as BarcodeGraphic
        }
        return false
    }


    /**
     * The photo picker passes null when nothing is chosen, and that case is ignored.
     */
    private fun handleImageResult(imageUri: Uri?) {
        if (imageUri != null) {
            presenter.openImageResult(imageUri)
        }
    }

    private fun onSettingsClick(view: View?) {
        val intent = Intent(this, SettingActivity::class.java)
        startActivity(intent)
    }

    private fun onHideTipClick(view: View?) {
        binding.promoteLayout.visibility = View.INVISIBLE
    }

    private fun onShareAppClick(view: View?) {
        PromotionHelper.openPromoteStore(
            this,
            Constants.mainBannerPromoteSource()
        )
    }

    /**
     * If the store type is "gp", shows the local dialog with the store name replaced. Otherwise,
     * if the store channel is "gp", it asks the review API for a ReviewInfo and launches the
     * review flow on success or shows the dialog unchanged on failure. If neither matches, nothing
     * is shown.
     */
    private fun requestRating() {
        if (Constants.storeType() == "gp") {
            showRatingDialog(false)
        } else if (Constants.storeChannel() == "gp") {
            val manager = ReviewManagerFactory.create(this)
            manager.requestReviewFlow().addOnCompleteListener { task: Task<ReviewInfo?> ->
                if (task.isSuccessful) {
                    manager.launchReviewFlow(this, task.result!!)
                } else {
                    showRatingDialog(true)
                }
            }
        }
    }

    /**
     * With google false, the message is the Google Play rating string with that store name
     * swapped. With true, no message is set here, so the dialog keeps whatever setup leaves in it.
     */
    private fun showRatingDialog(google: Boolean) {
        val dialog = ConfirmDialog(this)
        dialog.show()
        dialog.setup()
        val text = getString(R.string.rating_google_play_str)
        if (!google) {
            dialog.setMessage(text.replace("Google Play", "Amazon Appstore"))
        }

        dialog.setNegativeButton(getString(R.string.not_now)) { view: View? -> onRatingLaterClick(dialog, view) }
        dialog.setPositiveButton(getString(R.string.yes)) { view: View? -> onRatingYesClick(dialog, view) }
    }

    /**
     * Besides dismissing, it counts the refusal through the presenter.
     */
    private fun onRatingLaterClick(dialog: ConfirmDialog, view: View?) {
        dialog.dismiss()
        presenter.incrementCloseCount()
    }

    /**
     * The rate button is clicked.
     */
    private fun onRatingYesClick(dialog: ConfirmDialog, view: View?) {
        dialog.dismiss()
        CommonUtils.openRatingPage()
    }

    /**
     * Cancelling leaves both lines where they are, and the green tint marks that a scan succeeded.
     * startScanLineAnimation resets the tint to white on the next resume.
     */
    private fun stopScanAnim() {
        scanLineDownAnimation!!.cancel()
        scanLineUpAnimation!!.cancel()
        binding.scanLineDown.setColorFilter(resources.getColor(R.color.green))
        binding.scanLineUp.setColorFilter(resources.getColor(R.color.green))
    }

    private fun startScanLineAnimation() {
        // Converts 20 dp into a fraction of the screen width, because RELATIVE_TO_SELF values are
        // fractions of the view's own width. Example: 20 dp at density 3 is 60 px, and on a 1080
        // px screen that gives about 0.056. The down line then starts about 5.6% of its width to
        // one side and slides back to 0 over 600 ms, repeating endlessly.
        val distance = DpUtils.dpToPx(this, 20.0f) * 1.0f / resources.getDisplayMetrics().widthPixels
        scanLineDownAnimation = TranslateAnimation(Animation.RELATIVE_TO_SELF, distance, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f)
            .apply { duration = 600 }
        scanLineDownAnimation?.setFillAfter(true)
        scanLineDownAnimation?.setRepeatMode(Animation.RESTART)
        scanLineDownAnimation?.setRepeatCount(Animation.INFINITE)
        scanLineDownAnimation?.setInterpolator(DecelerateInterpolator())
        binding.scanLineDown.setAnimation(scanLineDownAnimation)
        // The mirror movement uses -distance, so the two lines converge from opposite sides.
        scanLineUpAnimation = TranslateAnimation(Animation.RELATIVE_TO_SELF, -distance, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f)
            .apply { duration = 600 }
        scanLineUpAnimation?.setFillAfter(true)
        scanLineUpAnimation?.setRepeatMode(Animation.RESTART)
        scanLineUpAnimation?.setRepeatCount(Animation.INFINITE)
        scanLineUpAnimation?.setInterpolator(DecelerateInterpolator())
        binding.scanLineUp.setAnimation(scanLineUpAnimation)
        scanLineDownAnimation?.start()
        scanLineUpAnimation?.start()
        binding.scanLineDown.setColorFilter(resources.getColor(R.color.white))
        binding.scanLineUp.setColorFilter(resources.getColor(R.color.white))
    }


    /**
     * May be called off the UI thread, so only the animation stop is posted to it. Cancelling the
     * shared task stops a still-pending timeout from resetting the presenter's handled flag.
     */
    override fun onScanSuccess() {
        scanTimeoutTask?.cancel()
        runOnUiThread(Runnable {
            stopScanAnim()
        })
    }

    /**
     * scanCount is not used, so every call leads to one rating request on the UI thread.
     */
    override fun onRequestReview(scanCount: Int) {
        runOnUiThread(Runnable {
            requestRating()
        })

    }

    /**
     * The activity is passed to the module twice and is then field-injected, which fills the
     * presenter.
     */
    override fun injectDependencies() {
        super.injectDependencies()
        DaggerBarcodeCaptureComponent.builder().barcodeCaptureModule(
            BarcodeCaptureModule(
                this,
                this
            )
        ).build().inject(this)
    }

    override fun onBarcodeScanned(barcodeResult: BarcodeParseResult) {
        presenter.openResult(barcodeResult)
    }

    /**
     * Returns null until onCreate has looked up the overlay.
     */
    fun getGraphicOverlay(): GraphicOverlay? {
        return graphicOverlay
    }

    /**
     * Only the request code and data reach the presenter; the result code is dropped.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter.handleActivityResult(requestCode, data)
    }

    /**
     * Result launchers are registered here, during creation, as the Activity Result API requires.
     * Registering them later, after the activity has started, throws.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBarcodeCaptureBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.promoteText.setText(PromotionHelper.getPromoteText(this))

        topLayout = findViewById<FrameLayout>(R.id.topLayout)
        graphicOverlay = findViewById<GraphicOverlay>(R.id.graphicOverlay)
        // The fullscreen layout flags set below draw content under the status bar, so the top bar
        // is pushed down by the status bar height.
        val relativeLayoutParam = RelativeLayout.LayoutParams(binding.topBar.layoutParams)
        relativeLayoutParam.setMargins(0, getStatusBarHeight(), 0, 0)
        binding.topBar.layoutParams = relativeLayoutParam

        pick = registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
           handleImageResult(uri)
        }
        binding.settingsButton.setOnClickListener { view -> onSettingsClick(view) }

        // From Android M on, the light-status-bar flag is added so the status bar icons are drawn
        // dark.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.getDecorView().systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            window.getDecorView().systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
        window.statusBarColor = resources.getColor(R.color.trans65)

        presenter.setCameraPreview(findViewById<View>(R.id.preview) as CameraSourcePreview)
        graphicOverlay = findViewById<View>(R.id.graphicOverlay) as GraphicOverlay
        presenter.checkCameraPermission()
        gestureDetector = GestureDetector(this, TapGestureListener())
        scaleDetector = ScaleGestureDetector(this, ScaleListener())
        bindClickListeners()
        val intent = intent
        val action = intent.action
        val type = intent.type
        // A shared ACTION_SEND with an image MIME type and an EXTRA_STREAM uri skips the camera
        // and goes straight to image decoding. Other shares are ignored.
        if (Intent.ACTION_SEND == action && type != null) {
            if (type.startsWith("image/")) {
                val uri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                if (uri != null) {
                    presenter.openImageResult(uri)
                }
            }
        }
        updateResultLauncher =
            registerForActivityResult<IntentSenderRequest, ActivityResult>(ActivityResultContracts.StartIntentSenderForResult()) { result: ActivityResult -> ignoreResult(result) }
    }

    /**
     * The outcome of the update flow is discarded.
     */
    private fun ignoreResult(result: ActivityResult?) {
    }

    /**
     * After releasing the camera, the flash icon is reset to off.
     */
    override fun onDestroy() {
        super.onDestroy()
        presenter.releaseCamera()
        binding.flashIcon.setImageDrawable(resources.getDrawable(R.mipmap.icon_flash_off))
    }

    /**
     * Cancelling the Timer also drops a timeout task that has not run yet; onResume builds a new
     * Timer each time.
     */
    override fun onPause() {
        super.onPause()
        scanTimer?.cancel()
        presenter.pauseCamera()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Only request codes 2 and 3 go to the presenter; every other code goes to the base class.
        when (requestCode) {
            2, 3 -> presenter.onPermissionResult(
                requestCode,
                grantResults
            )

            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Order of work: apply the presenter's permission-denied handling, restart the camera unless a
     * one-shot skip was set, start the scan lines, then schedule the task that clears the
     * presenter's handled flag. After that, the promotion banner is shown or hidden from
     * preferences, and the update check runs inside a catch that only prints any Throwable.
     */
    override fun onResume() {
        super.onResume()
        presenter.handleCameraPermissionDenied()
        if (resumeRefreshEnabled) presenter.restartCamera() else resumeRefreshEnabled = true
        startScanLineAnimation()
        val timeoutTask = object : TimerTask() {
            override fun run() {
                presenter.setResultHandled(false)
            }
        }
        // The task runs on the Timer's own thread after timerDelay ms, not on the UI thread. A new
        // Timer is created on every resume and cancelled on pause.
        scanTimeoutTask = timeoutTask
        scanTimer = Timer()
        scanTimer!!.schedule(timeoutTask, timerDelay.toLong())
        binding.promoteLayout.visibility = if (QrScanPrefs.tryShowMainAdPromote(this)) View.VISIBLE else View.INVISIBLE
        binding.promoteCloseButton.setOnClickListener { view: View? -> onHideTipClick(view) }
        binding.promoteButton.setOnClickListener { view: View? -> onShareAppClick(view) }
        try {
            checkForUpdate()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Both detectors are evaluated into values before the OR, so each one always sees every event
     * even when the other consumes it.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val scaleDetectorHandle = scaleDetector!!.onTouchEvent(event)
        val gestureDetectorHandle = gestureDetector!!.onTouchEvent(event)
        return scaleDetectorHandle || gestureDetectorHandle || super.onTouchEvent(event)
    }

    override fun setResumeRefreshEnabled(enabled: Boolean) {
        this.resumeRefreshEnabled = enabled
    }

    override fun updateFlashIcon(open: Boolean) {
        val iconRes = if (open) R.mipmap.icon_flash_on else R.mipmap.icon_flash_off
        binding.flashIcon.setImageDrawable(resources.getDrawable(iconRes))
    }

    private fun onFlashButtonClick(view: View) {
        presenter.toggleFlash()
    }

    private lateinit var pick: ActivityResultLauncher<PickVisualMediaRequest>

    /**
     * Uses the system photo picker when it is available. Otherwise it asks the presenter for
     * storage permission, and the answer comes back through onRequestPermissionsResult.
     */
    private fun onPickImageClick(view: View) {
        if (ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable()) {
            pick.launch(
                PickVisualMediaRequest(
                    ActivityResultContracts.PickVisualMedia.ImageOnly,
                )
            )
        } else {
            presenter.requestStoragePermission()
        }
    }

    private fun bindClickListeners() {
        binding.flashButton.setOnClickListener { view -> onFlashButtonClick(view) }
        binding.pickImageButton.setOnClickListener { view -> onPickImageClick(view) }
    }


    /**
     * onSingleTapConfirmed fires only once a double tap has been ruled out.
     */
    private inner class TapGestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            return onTapAt(e.rawX, e.rawY) || super.onSingleTapConfirmed(e)
        }
    }

    /**
     * Zoom is applied once, when the gesture ends. onScaleBegin returns true so the gesture is
     * tracked, and onScale returns false so the detector keeps measuring scale from the gesture's
     * start and not from each step.
     */
    private inner class ScaleListener : ScaleGestureDetector.OnScaleGestureListener {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            return false
        }

        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            return true
        }

        override fun onScaleEnd(detector: ScaleGestureDetector) {
            presenter.zoomCamera(detector)
        }
    }
}
