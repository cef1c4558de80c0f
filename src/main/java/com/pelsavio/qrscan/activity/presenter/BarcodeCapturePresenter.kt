/*
 * Drives the barcode scanning screen: it builds the barcode processor, starts, pauses and releases
 * the camera preview, and sends a decoded result or a picked gallery image to ResultActivity. The
 * activity must hand over its preview through setCameraPreview before calling the methods that use
 * it with !!, and pass its permission and activity results to onPermissionResult and
 * handleActivityResult. Counters in SharedPreferences decide whether the user gets the system
 * permission dialog, PermissionActivity or a rating prompt.
 */
package com.pelsavio.qrscan.activity.presenter

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import android.view.ScaleGestureDetector
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.pelsavio.qrscan.R
import com.pelsavio.qrscan.activity.BarcodeCaptureActivity
import com.pelsavio.qrscan.activity.PermissionActivity
import com.pelsavio.qrscan.activity.ResultActivity
import com.pelsavio.qrscan.utils.CommonUtils
import com.pelsavio.qrscan.vision.camera.CameraSourcePreview
import com.pelsavio.qrscan.vision.camera.GraphicOverlay
import detector.BarcodeDetector
import barcode.result.BarcodeParseResult
import barcode.parse.toBarcodeDriverLicense
import barcode.parse.toBarcodeEmail
import processor.BarcodeProcessor
import view.BarcodeCaptureView
import java.io.IOException

class BarcodeCapturePresenter(activity: AppCompatActivity, view: BarcodeCaptureView) : BasePresenter(activity, view) {

    /**
     * Request codes for startActivityForResult; handleActivityResult branches on these same
     * fields, so both sides stay in step if one changes.
     */
    private var imageRequestCode = 1
    private var storagePermissionRequestCode = 2
    private var resultRequestCode = 3
    private var scanEnabled = true

    /**
     * Once true, openResult ignores further results until setResultHandled(false) re-arms it.
     */
    private var resultHandled = false
    private var barcodeProcessor: BarcodeProcessor? = null
    private var cameraPreview: CameraSourcePreview? = null
    private var graphicOverlay: GraphicOverlay? = null
    private var flashOn = false

    override fun start() {
        getActivity()
    }

    fun openResult(result: BarcodeParseResult?) {
        // The check and the setting of resultHandled happen under one lock, so if two results
        // arrive back to back the second sees true and returns.
        synchronized(this) {
            if(resultHandled)
                return

            // Falls back to 0 when no preview has been set yet.
            val screenWidth = cameraPreview?.width ?: 0
            (getView() as BarcodeCaptureView?)?.onScanSuccess()

            resultHandled = true
            val resultIntent = Intent(getActivity(), ResultActivity::class.java)
            // Every extra comes from a nullable result, so a null result still opens
            // ResultActivity, with null values.
            resultIntent.putExtra("barcode_display_value", result?.displayValue)
            resultIntent.putExtra("barcode_raw_value", result?.rawValue)
            resultIntent.putExtra("barcode_value_format", result?.valueFormat)
            resultIntent.putExtra("barcode_format", result?.format)
            resultIntent.putExtra("screenWidth", screenWidth)

            resultIntent.putExtra("barcode_wifi_type", result?.wifi?.encryptionType)
            resultIntent.putExtra("barcode_wifi_ssid", result?.wifi?.ssid)
            resultIntent.putExtra("barcode_wifi_p", result?.wifi?.password)
            // Driver-license and email data are converted and attached only when the parser filled
            // those fields.
            if (result?.driverLicenseFields != null) {
                resultIntent.putExtra("barcode_driver_license_data", result.toBarcodeDriverLicense())
            }
            if (result?.emailFields != null) {
                resultIntent.putExtra("barcode_email", result.toBarcodeEmail())
            }
            getActivity()?.startActivityForResult(resultIntent, resultRequestCode)
        }
    }

    fun openImageResult(uri: Uri) {
        val intent = Intent(getActivity(), ResultActivity::class.java)
        val screenWidth = cameraPreview?.width ?: 0
        intent.putExtra("screenWidth", screenWidth)
        intent.putExtra("isImage", true)
        intent.putExtra("k_uri", uri)
        getActivity()?.startActivityForResult(intent, resultRequestCode)
    }

    fun checkCameraPermission() {
        val rc = ContextCompat.checkSelfPermission(getActivity()!!,
            Manifest.permission.CAMERA)
        if (rc == PackageManager.PERMISSION_GRANTED) {
            startCamera(true)
        } else {
            CommonUtils.requestCameraPermission(getActivity()!!)
        }
    }

    /**
     * Re-checks first because CAMERA may have been granted since the denial, for example in system
     * settings.
     */
    fun handleCameraPermissionDenied() {
        val permission = ContextCompat.checkSelfPermission(getActivity()!!,
            Manifest.permission.CAMERA)
        if (permission == PackageManager.PERMISSION_GRANTED) {
            startCamera(true)
        }else{
            // Only send the user to the permission screen once the camera has been requested before
            if (getActivity()!!.getSharedPreferences("reauest_permission_recard", Context.MODE_PRIVATE)
                    .getInt("hasRequestCameraCount", 0) >= 1) {
                val intent = Intent(getActivity()!!, PermissionActivity::class.java)
                getActivity()?.startActivity(intent)
            }
        }
    }

    /**
     * Builds the processor and looks up the overlay only on the first call, then attaches a new
     * BarcodeDetector every time. The activity must implement BarcodeDetector.Listener; if that
     * cast or detector creation throws, the error is logged and shown as a toast instead.
     */
    fun startCamera(autoFocus: Boolean) {
        if (barcodeProcessor == null) {
            graphicOverlay = getActivity()?.findViewById(R.id.graphicOverlay)
            barcodeProcessor = BarcodeProcessor(getActivity(), graphicOverlay)
        }
        try {
            Log.i(TAG, "Using Barcode Detector Processor")
            val activity = getActivity()
            if (activity != null) {
                barcodeProcessor!!.setDetector(BarcodeDetector(activity, activity as BarcodeDetector.Listener))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Can not create image processor: Barcode", e)
            Toast.makeText(
                getActivity()?.applicationContext,
                "Can not create image processor: " + e.message,
                Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Does nothing to the camera until startCamera has built a processor. An IOException discards
     * the processor so the next startCamera builds a fresh one; other failures keep it and only
     * show a toast. Scanning is re-enabled either way.
     */
    fun restartCamera() {
        if (barcodeProcessor != null) {
            try {
                cameraPreview!!.start(barcodeProcessor!!, (getActivity() as BarcodeCaptureActivity).getGraphicOverlay()!!)
            } catch (e: IOException) {
                barcodeProcessor!!.release()
                barcodeProcessor = null
            } catch (e: Exception) {
                Toast.makeText(getActivity(), getActivity()?.getString(R.string.can_not_get_camera), Toast.LENGTH_LONG).show()
            }
        }
        scanEnabled = true
    }

    fun toggleFlash() {
        flashOn = !flashOn
        val preview = cameraPreview!!
        if (flashOn) {
            preview.resume()
        } else {
            preview.stop()
        }
        (getView() as BarcodeCaptureView?)?.updateFlashIcon(flashOn)
    }

    fun setCameraPreview(preview: CameraSourcePreview) {
        this.cameraPreview = preview
    }

    /**
     * Clears flashOn so the flag matches the stopped preview; a no-op when no preview was set.
     */
    fun pauseCamera() {
        cameraPreview?.let { preview ->
            preview.stop()
            flashOn = false
            preview.pause()
        }
    }

    fun releaseCamera() {
        cameraPreview?.release()
    }

    /**
     * The scale factor is the span ratio for this gesture step, e.g. 1.1 when the fingers spread
     * by 10%; ignored before the processor exists.
     */
    fun zoomCamera(detector: ScaleGestureDetector) {
        barcodeProcessor?.zoom(detector.scaleFactor)
    }

    fun setResultHandled(handled: Boolean) {
        this.resultHandled = handled
    }

    fun setScanEnabled(enabled: Boolean) {
        this.scanEnabled = enabled
    }

    /**
     * commit writes synchronously, so a later read of close_times in handleActivityResult sees the
     * new count.
     */
    fun incrementCloseCount() {
        val pref = getActivity()!!.getSharedPreferences("setting", Context.MODE_PRIVATE)
        val count = pref.getInt("close_times", 0)
        pref.edit().putInt("close_times", count + 1).commit()
    }

    fun requestStoragePermission() {
        // From TIRAMISU on, image access uses READ_MEDIA_IMAGES instead of READ_EXTERNAL_STORAGE.
        val permissionToCheck = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE

        val permissionCheck = ContextCompat.checkSelfPermission(getActivity()!!, permissionToCheck)
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            openGallery()
        } else {
            val permissions = arrayOf(permissionToCheck)
            // The system dialog is used when a rationale should be shown or when
            // hasRequestStorageCount is still 0, that is, storage was never asked for.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity()!!, permissionToCheck) || getActivity()!!.getSharedPreferences("reauest_permission_recard", Context.MODE_PRIVATE).getInt("hasRequestStorageCount", 0) == 0) {
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    // Code 3 matches the storage branch of onPermissionResult; permission results
                    // arrive apart from activity results, so it does not clash with
                    // resultRequestCode.
                    ActivityCompat.requestPermissions(getActivity()!!, permissions, 3)
                }
            } else {
                // Permission was denied before without a rationale: ask through the permission screen
                val intent = Intent(getActivity(), PermissionActivity::class.java)
                intent.putExtra("isCameraPer", false)
                getActivity()?.startActivityForResult(intent, storagePermissionRequestCode)
            }
        }
    }

    private fun openGallery() {
        // If no app handles the intent, the exception is only printed and nothing opens.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        intent.type = "image/*"

        try {
            getActivity()?.startActivityForResult(intent, imageRequestCode)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }

    /**
     * Each branch first bumps its counter in reauest_permission_recard, which
     * handleCameraPermissionDenied and requestStoragePermission read to choose the next screen. An
     * empty grantResults counts as a refusal.
     */
    fun onPermissionResult(requestCode: Int, grantResults: IntArray) {
        when (requestCode) {
            2 -> {
                getActivity()!!.getSharedPreferences("reauest_permission_recard", Context.MODE_PRIVATE)
                    .run {
                        edit().putInt("hasRequestCameraCount", getInt("hasRequestCameraCount", 0) + 1)
                            .commit()
                    }
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // AutoFocus comes from the activity's launch intent, defaulting to false.
                    startCamera(getActivity()!!.intent.getBooleanExtra("AutoFocus", false))
                } else {
                    openPermissionScreen()
                }
            }
            3 -> {
                getActivity()!!.getSharedPreferences("reauest_permission_recard", Context.MODE_PRIVATE)
                    .run {
                        edit().putInt("hasRequestStorageCount", getInt("hasRequestStorageCount", 0) + 1)
                            .commit()
                    }
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openGallery()
                } else {
                    // Its answer is read in handleActivityResult under
                    // storagePermissionRequestCode, where an isGranted extra of true reopens the
                    // gallery.
                    val intent = Intent(getActivity(), PermissionActivity::class.java)
                    intent.putExtra("isCameraPer", false)
                    getActivity()?.startActivityForResult(intent, storagePermissionRequestCode)
                }
            }
        }
    }

    private fun openPermissionScreen() {
        val intent = Intent(getActivity(), PermissionActivity::class.java)
        getActivity()?.startActivity(intent)
    }

    fun handleActivityResult(requestCode: Int, data: Intent?) {
        when (requestCode) {
            imageRequestCode -> {
                data ?: return
                // Scanning is switched off before the picked image goes to ResultActivity, and the
                // view is told not to refresh on resume.
                setScanEnabled(false)
                handleGalleryResult(data)
                (getView() as BarcodeCaptureView?)?.setResumeRefreshEnabled(false)
            }
            storagePermissionRequestCode -> {
                if (data != null) {
                    val granted = data.getBooleanExtra("isGranted", false)
                    if (granted) {
                        openGallery()
                    }
                }
            }
            resultRequestCode -> {
                // Rating prompts stop once the screen was closed 6 times: a close_times of 5
                // continues, 6 returns here.
                if (getActivity()!!.getSharedPreferences("setting", Context.MODE_PRIVATE).getInt("close_times", 0) >= 6) {
                    return
                }
                data ?: return
                // The view is asked for a review only if the user has not rated and the returned
                // data set should_show_Rating.
                val hasRated = getActivity()!!.getSharedPreferences("setting", Context.MODE_PRIVATE).getBoolean("has_rated", false)
                if (!hasRated) {
                    if (data.getBooleanExtra("should_show_Rating", false)) {
                        (getView() as BarcodeCaptureView?)?.onRequestReview(0)
                    }
                }
            }
        }
    }

    private fun handleGalleryResult(data: Intent) {
        data.data?.let { uri ->
            openImageResult(uri)
        }
    }

    companion object {
        private const val TAG = "BarcodeCapturePresenter"
    }
}
