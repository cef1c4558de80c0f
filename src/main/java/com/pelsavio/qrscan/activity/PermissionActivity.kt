package com.pelsavio.qrscan.activity

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.widget.Toast
import androidx.core.app.ActivityCompat
import app.binding.PermissionBinding
import com.pelsavio.qrscan.R
import com.pelsavio.qrscan.utils.DpUtils

class PermissionActivity : Activity() {
    private var cameraPermission = true

    private lateinit var binding: PermissionBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        binding = PermissionBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A missing extra defaults to camera mode. False switches the texts and button to the
        // storage or photo request.
        cameraPermission = intent.getBooleanExtra("isCameraPer", true)
        if (cameraPermission) {
            // In camera mode the close link is hidden, so the only ways out are granting the
            // permission or Back, which ends the process.
            binding.tvClose.visibility = View.GONE
        } else {
            // get storage permission
            binding.tvStr1Per.text = getString(R.string.permission_str4)
            binding.tvStr2Per.text = getString(R.string.permission_str5)
            binding.btnPermission.text = getString(R.string.permission_str6)
        }
        binding.btnPermission.setOnClickListener(::onAllowClicked)
        binding.tvClose.setOnClickListener(::onDenyClicked)
    }

    /**
     * Back exits the app while camera permission is being asked; the key is consumed either way.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (cameraPermission) {
                System.exit(0)
            }
        }
        return keyCode == KeyEvent.KEYCODE_BACK
    }


    private fun onAllowClicked(view: View) {
        // If the user has denied the permission previously and checked "Never ask again", direct the user to the settings screen
        if (cameraPermission) {
            requestPermission("hasRequestCameraCount", arrayOf(Manifest.permission.CAMERA))
        } else { // get storage permission
            // On Android 13 (TIRAMISU) and later, READ_MEDIA_IMAGES replaces READ_EXTERNAL_STORAGE
            // for reading photos.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requestPermission(
                    "hasRequestStorageCount",
                    arrayOf(Manifest.permission.READ_MEDIA_IMAGES)
                )
            } else {
                requestPermission(
                    "hasRequestStorageCount",
                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
                )
            }
        }
    }

    private fun onDenyClicked(view: View) {
        intent.putExtra("isGranted", false)
        // Both outcomes use result code 1, so the caller must read the "isGranted" extra to tell a
        // denial from a grant.
        setResult(1, intent)
        finish()
    }

    /**
     * key names the count of earlier requests that the scan screen keeps, and picks the branch: the
     * camera key uses request code 2 and any other key uses 3. The system asks when a rationale
     * is due for permissions[0] or the permission was never requested.
     */
    private fun requestPermission(key: String, permissions: Array<String>) {
        val shouldShowRequestPermissionRationale =
            ActivityCompat.shouldShowRequestPermissionRationale(this@PermissionActivity, permissions[0])
        val requestCounts = getSharedPreferences("reauest_permission_recard", Context.MODE_PRIVATE)
        if (shouldShowRequestPermissionRationale || requestCounts.getInt(key, 0) == 0) {
            // Counted as the scan screen counts its requests, so a later denial for good leads to
            // the settings screen.
            requestCounts.edit().putInt(key, requestCounts.getInt(key, 0) + 1).commit()
            if (key == "hasRequestCameraCount") {
                // Requests camera permission
                ActivityCompat.requestPermissions(this@PermissionActivity, permissions, 2)
                finish()
            } else {
                // Requests the storage or photo permission
                ActivityCompat.requestPermissions(this@PermissionActivity, permissions, 3)
            }
        } else {
            // If user has denied and selected "Never ask again", show a toast and open the app settings
            openAppSettings()
        }
    }

    private fun openAppSettings() {
        val intent = Intent()
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        val uri = Uri.fromParts("package", packageName, null)
        intent.data = uri
        startActivity(intent)
        finish()
        // Toast text precedence is camera first, then photo on Android 13 and later, otherwise
        // storage.
        var contentText = getString(R.string.tap_per_allow_storage)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            contentText = getString(R.string.tap_per_allow_photo)
        }
        if (cameraPermission) {
            contentText = getString(R.string.tap_per_allow_camera)
        }
        val permissionToast = Toast.makeText(this, contentText, Toast.LENGTH_LONG)
        permissionToast.setGravity(Gravity.BOTTOM, 0, DpUtils.dpToPx(this, 20.0f))
        permissionToast.show()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // On a denial or an empty result no result is set and the screen stays open.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            intent.putExtra("isGranted", true)
            setResult(1, intent)
            finish()
        }
    }
}
