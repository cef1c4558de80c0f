/*
 * Collects helpers used across the scanner: bitmap decoding, down-sampling, JPEG recompression and
 * rotation for camera frames and picked images; country and region detection that decides which
 * store page opens; launcher, network and flash checks; and analytics logging around promotion
 * clicks. The object keeps no fields of its own, and shared state lives in the application
 * context, remote config and the "setting" preferences file. decodeSampledBitmapFromUri chains the
 * image helpers in a fixed order: bounds read, sampled decode, compressBitmap, then
 * getExifRotation through getFilePathFromUri, then rotateBitmap. getRegionCode builds on
 * getCountryCode, and openTmmsStore builds on both.
 */
package com.pelsavio.qrscan.utils

import analytics.Analytics
import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import android.hardware.Camera
import android.media.ExifInterface
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log
import android.view.View
import androidx.core.app.ActivityCompat
import com.pelsavio.qrscan.Constants
import com.pelsavio.qrscan.R
import com.pelsavio.qrscan.TmmsApp
import com.pelsavio.qrscan.utils.tclog.TcLogUtil
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import app.util.PackageInfos
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Locale
import java.util.TimeZone

object CommonUtils {
    /**
     * Logs the promote event with the caller's source under Constants.sourceKey; no other
     * parameters are attached.
     */
    fun sendPromoteEvent(context: Context, source: String) {
        val params = Bundle()
        params.putString(Constants.sourceKey, source)
        Analytics.getInstance(context).logEvent(Constants.promoteEventName, params)
    }

    /**
     * get bitmap compressed to less than 100k
     *
     * @param image origin bitmap
     * @return compressed bitmap
     */
    fun compressBitmap(image: Bitmap): Bitmap? {
        // Encodes at quality 100 first; each loop pass clears the buffer, re-encodes at the
        // current quality and then lowers it by 10, stopping once the truncated kilobyte count is
        // 100 or less. Example: 103936 bytes gives 101 and keeps looping, while 103000 bytes gives
        // 100 and stops.
        val baos = ByteArrayOutputStream()
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        var options = 100

        while (baos.toByteArray().size / 1024 > 100) {
            baos.reset()//reset to empty
            image.compress(Bitmap.CompressFormat.JPEG, options, baos)
            options -= 10
        }

        // The result is decoded from the compressed bytes, so it carries JPEG artifacts;
        // decodeStream returns null if the bytes cannot be decoded.
        val isBm = ByteArrayInputStream(baos.toByteArray())
        return BitmapFactory.decodeStream(isBm, null, null)
    }

    fun dpToPx(context: Context, dp: Float): Int {
        // Rounds to the nearest pixel for positive values by adding 0.5 before truncating: 4 dp at
        // density 2.75 gives 11.5, so 11. A value of 0 dp returns 0 without reading resources.
        return if (dp == 0f) 0 else {
            val scale = context.resources.displayMetrics.density
            (dp * scale + 0.5f).toInt()
        }
    }

    fun ensureHttpScheme(str: String): String {
        if (!str.startsWith("http")) {
            return "https://$str"
        }
        return str
    }

    fun yuvToBitmap(data: ByteArray, size: Camera.Size): Bitmap {
        // Treats the preview buffer as NV21 at the given size and encodes the full frame to JPEG
        // at quality 10 before decoding it back, giving a small bitmap with little detail.
        val image = YuvImage(data, ImageFormat.NV21, size.width, size.height, null)
        val baos = ByteArrayOutputStream()
        image.compressToJpeg(Rect(0, 0, size.width, size.height), 10, baos)
        val jpegData = baos.toByteArray()
        val bitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.size)
        try {
            baos.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        // The decoded frame is turned 90 degrees clockwise; decodeByteArray may return null, and
        // in that case the non-null assertion throws.
        return rotateBitmap90(bitmap!!)
    }

    fun getExifRotation(path: String): Int {
        var rotation = 0
        try {
            val exifInterface = ExifInterface(path)
            // Only the three pure rotation tags map to degrees. Normal, mirrored and transposed
            // orientations, a missing tag and unreadable files all leave 0.
            when (exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> rotation = 90
                ExifInterface.ORIENTATION_ROTATE_180 -> rotation = 180
                ExifInterface.ORIENTATION_ROTATE_270 -> rotation = 270
                else -> {
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return rotation
    }

    fun decodeSampledBitmapFromUri(activity: Activity, uri: Uri): Bitmap? {

        var bm: Bitmap? = null
        // First decode with inJustDecodeBounds=true to check dimensions
        val options = BitmapFactory.Options()
        // The first pass reads only outWidth and outHeight without allocating pixels. The stream
        // is then closed and reopened for the real decode, because it cannot be rewound.
        options.inJustDecodeBounds = true
        options.inDither = true
        options.inPreferredConfig = Bitmap.Config.ARGB_8888
        var inputStream: InputStream? = activity.contentResolver.openInputStream(uri)
        BitmapFactory.decodeStream(inputStream, null, options)
        if (inputStream != null) {
            inputStream.close()
        }

        val bitmapWidth = options.outWidth
        val bitmapHeight = options.outHeight

        // Calculate inSampleSize
        var inSampleSize = 1
        // A failed bounds read leaves -1 in the sizes, and the method then returns null without a
        // second decode.
        if (bitmapWidth != -1 && bitmapHeight != -1) {

            // Landscape images are scaled by width against 480 and portrait images by height
            // against 800, with the result truncated. For example, 4000x3000 gives 4000/480 =
            // 8.33, so 8, and 1080x1920 gives 1920/800 = 2.4, so 2. Square images and images
            // within the limits keep a sample size of 1.
            if (bitmapWidth > bitmapHeight) {
                if (bitmapWidth.toFloat() > 480f) {
                    inSampleSize = (bitmapWidth.toFloat() / 480f).toInt()
                }
            } else if (bitmapWidth < bitmapHeight) {
                if (bitmapHeight.toFloat() > 800f) {
                    inSampleSize = (bitmapHeight.toFloat() / 800f).toInt()
                }
            }

            if (inSampleSize <= 0)
                inSampleSize = 1

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false
            options.inSampleSize = inSampleSize
            options.inDither = true
            options.inPreferredConfig = Bitmap.Config.ARGB_8888
            inputStream = activity.contentResolver.openInputStream(uri)
            bm = BitmapFactory.decodeStream(inputStream, null, options)
            if (inputStream != null) {
                inputStream.close()
            }

            // The sampled bitmap is re-encoded below about 100 KB before rotation.
            bm?.let {
                bm = compressBitmap(it)
            }

            // rotate
            var rotation = 0

            // The EXIF lookup needs a real file path. When getFilePathFromUri returns null, the
            // non-null assertion throws, the catch logs it, and the image is left unrotated.
            try {
                rotation = getExifRotation(getFilePathFromUri(activity, uri)!!)
            } catch (e: Exception) {
                Log.w("Utils", " getBitmapFormUri err: $e")
            }

            // rotateBitmap recycles the bitmap it is given when it returns a new one, so bm is
            // reassigned and the old reference is not used afterwards.
            bm?.let {
                bm = rotateBitmap(it, rotation.toFloat())
            }

        }

        return bm
    }

    fun getCountryCode(context: Context): String {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // SIM country codes come back as lowercase ISO codes such as "jp", which is why
        // getRegionCode compares them case-insensitively.
        val countryCode = tm.simCountryIso
        if (countryCode.isNotEmpty()) {
            return countryCode
        }

        // fall back to the timezone when no SIM country is available
        val tz = TimeZone.getDefault().id
        val lcTz = tz.lowercase()
        // Tokyo, Japan, Singapore, Taipei and Hongkong are tested before "asia", since their
        // zones, such as "Asia/Tokyo", contain it too.
        if (lcTz.contains("Tokyo".lowercase()) || lcTz.contains("Japan".lowercase())) {
            return "JP"
        }
        // SG's timezone : "Asia/Singapore"
        else if (lcTz.contains("Singapore".lowercase())) {
            return "SG"
        }
        // TW's timezone : "Asia/Taipei"
        else if (lcTz.contains("Taipei".lowercase())) {
            return "TW"
        }
        // HK's timezone : "Asia/Hongkong"
        else if (lcTz.contains("Hongkong".lowercase())) {
            return "HK"
        } else if (lcTz.contains("Asia".lowercase())) {
            return "ASIA"
        }

        // This is reached for any zone without the keywords above, such as "Europe/Paris". It
        // returns the default locale's country, which may be empty.
        return Locale.getDefault().country
    }

    private fun getRegionUrl(context: Context, region: String): String {
        return when (region) {
            // Maps the region constants from getRegionCode to store URLs held in string resources;
            // any unrecognised region falls back to the global URL.
            Constants.regionApac -> context.getString(R.string.tmms_apac_url)
            Constants.regionJp -> context.getString(R.string.tmms_jp_url)
            else -> context.getString(R.string.tmms_global_url)
        }
    }

    /**
     * Returns a scheme prefix to which a package name is appended; Constants.storeName picks
     * between the two schemes.
     */
    fun getMarketUrlPrefix(): String {
        return if (Constants.storeName == "gp") {
            "amzn://apps/android?p="
        } else {
            "market://details?id="
        }
    }


    fun getFilePathFromUri(context: Context, uri: Uri?): String? {
        if (uri == null) return null

        val scheme = uri.scheme
        var path: String? = null

        // A scheme-less URI is treated like a file URI, and its path is used directly.
        if (scheme == null || ContentResolver.SCHEME_FILE == scheme) {
            path = uri.path
        } else if (ContentResolver.SCHEME_CONTENT == scheme) {
            // Content URIs are resolved through the media DATA column of the first row. A null
            // cursor, an empty cursor or a missing column leaves the result null, as does any
            // other scheme.
            val cursor: Cursor? =
                context.contentResolver.query(uri, arrayOf(MediaStore.Images.ImageColumns.DATA), null, null, null)
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    val columnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
                    if (columnIndex > -1) {
                        path = cursor.getString(columnIndex)
                    }
                }
                cursor.close()
            }
        }

        return path
    }

    fun stripLocaleSuffix(oriLocale: String): String {
        var oriLocale = oriLocale
        if (TextUtils.isEmpty(oriLocale)) {
            return oriLocale
        }
        // Cuts a script or extension tail, so "zh_TW_#Hant" becomes "zh_TW". The check is index >
        // 0, so a string that begins with "_#" is returned whole.
        val index = oriLocale.indexOf("_#")
        if (index > 0) {
            oriLocale = oriLocale.substring(0, index)
        }
        return oriLocale
    }

    fun getRegionCode(context: Context): String {
        val countryCode = getCountryCode(context)
        val apacContries = listOf<String>(
            "ASIA",
            "HK",
            "IN",
            "ID",
            "MO",
            "MY",
            "PH",
            "SG",
            "KR",
            "TW",
            "TH",
            "VN"
        )
        // Matching ignores case because getCountryCode may return a lowercase SIM code or an
        // uppercase fallback. "ASIA" is listed so the timezone fallback lands in the APAC region,
        // and anything else except JP, such as "us", is global.
        if (apacContries.find { countryCode.equals(it, true) } != null) {
            return Constants.regionApac
        } else if (countryCode.equals("JP", true)) {
            return Constants.regionJp
        }
        return Constants.regionGlobal
    }

    fun getVersionCode(context: Context): Int {
        var versionCode = -1
        try {
            // Returns -1 if the package is not found. The name comes from TmmsApp.getAppContext(),
            // not from the context argument.
            versionCode = context.packageManager.getPackageInfo(TmmsApp.getAppContext().packageName, 0).versionCode
        } catch (ignored: PackageManager.NameNotFoundException) {
        }

        return versionCode
    }

    fun openRatingPage() {
        try {
            // The flag is written with commit only after startActivity succeeds. When no activity
            // handles the market URI, the exception skips the write and is only logged.
            val marketUri = getMarketUrlPrefix() + AppConfig.packageName
            val marketIntent = Intent(Intent.ACTION_VIEW, Uri.parse(marketUri))
            // NEW_TASK is needed because the activity is started from the application context, not
            // from an activity.
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            TmmsApp.getAppContext().startActivity(marketIntent)
            val pref = TmmsApp.getAppContext().getSharedPreferences("setting", Context.MODE_PRIVATE)
            pref.edit().putBoolean("has_rated", true).commit()
        } catch (e: ActivityNotFoundException) {
            com.pelsavio.android.base.util.Log.d("Utils", "no market found");
        }
    }

    /**
     * Hides promotion when the promoted app chosen by PromotionHelper's remote config is already
     * installed, or when Constants.storeName is "gp".
     */
    fun isPromoHidden(): Boolean =
        PromotionHelper.isPromotedAppInstalled() || Constants.storeName == "gp";

    /**
     * Whether a safe URL's result also offers the privacy center: a remote-config switch, off in
     * the defaults.
     */
    fun shouldEnablePrivacyCenter(): Boolean =
        FirebaseRemoteConfig.getInstance().getBoolean("qr_scan_enable_privacy_center")

    /**
     * Scans every resolved launcher activity in turn and returns true on the first whose package
     * matches pkg exactly.
     */
    fun hasLauncherActivity(pkg: String): Boolean {
        val intent = Intent(Intent.ACTION_MAIN, null)
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        val list: List<ResolveInfo> = PackageInfos.getPackageManager().queryIntentActivities(intent, 0)

        val count: Int = list.size
        for (i in 0 until count) {
            val info = list[i]
            if (pkg == info.activityInfo.packageName) {
                return true
            }
        }
        return false
    }

    val isNetworkAvailable: Boolean
        get() {
            // Only checks that an active network exists; it does not test whether that network is
            // connected or can reach the internet.
            val cm = TmmsApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo = cm.activeNetworkInfo
            return networkInfo != null
        }

    fun hasCameraFlash(): Boolean {
        // Returns false when PackageInfos yields no package manager; otherwise any null feature
        // entry is skipped.
        PackageInfos.getPackageManager()?.let { pm ->
            for (info in pm.getSystemAvailableFeatures()) {
                if (info != null && PackageManager.FEATURE_CAMERA_FLASH == info.name) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * True when either the package named here has a launcher activity or isTmmsInstalled is true,
     * so one read can run up to four launcher queries.
     */
    val isFraudBusterInstalled: Boolean
        get() = hasLauncherActivity("com.pelsavio.fraudbuster") || isTmmsInstalled;

    val isTmmsInstalled: Boolean
        get() {
            // Checks three package names in order, each with its own launcher query; the first
            // match skips the rest.
            return hasLauncherActivity("com.pelsavio.tmmspersonal.jp.googleplayversion")
                ||
                hasLauncherActivity("com.pelsavio.tmmspersonal.apac")
                ||
                hasLauncherActivity("com.pelsavio.tmmspersonal")
        }

    fun openTmcStore(context: Context, source: String) {
        // The intent is pinned to one package by setPackage, so startActivity throws
        // ActivityNotFoundException if that package is absent, and the analytics and log calls
        // after it are then skipped.
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(context.getString(R.string.tmc_url))
        intent.setPackage("com.android.vending")
        context.startActivity(intent)
        val params = Bundle()
        params.putString(Constants.tmcSourceKey, source)
        Analytics.getInstance(context).logEvent(Constants.tmcEventName, params)
        TcLogUtil.sentTcLog(context, source, "click_promotion_TMC")
    }

    fun openTmmsStore(context: Context, source: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        // The same region value picks the URL and is logged with the event, so both agree for one
        // click.
        val region = getRegionCode(context)
        intent.data = Uri.parse(getRegionUrl(context, region))
        intent.setPackage("com.android.vending")
        context.startActivity(intent)
        val params = Bundle()
        params.putString(Constants.sourceKey, source)
        params.putString(Constants.regionKey, region)
        Analytics.getInstance(context).logEvent(Constants.tmmsEventName, params)
        TcLogUtil.sentTcLog(context, source, "click_promotion_TMMS")
    }

    fun requestCameraPermission(activity: Activity) {
        val permissions = arrayOf(Manifest.permission.CAMERA)
        // Requests the permission only when no rationale is due. When one is due, the method does
        // nothing, leaving the caller to explain first. Results come back to the activity with
        // request code 2.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(activity, permissions, 2)
        }
    }

    fun rotateBitmap(bm: Bitmap, degrees: Float): Bitmap? {
        var bm = bm
        // On OutOfMemoryError, tmp stays null and the input is returned unchanged. On success the
        // input is recycled, so callers must use only the returned bitmap. If createBitmap hands
        // back the input itself, nothing is recycled.
        val mat = Matrix()
        mat.postRotate(degrees)
        var tmp: Bitmap? = null
        try {
            tmp = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), mat, true)
        } catch (ome: OutOfMemoryError) {

        }

        if (tmp == null) {
            tmp = bm
        }

        if (bm !== tmp) {
            bm.recycle()
            bm = tmp
        }
        return bm
    }

    fun rotateBitmap90(bmp: Bitmap): Bitmap {
        // Unlike rotateBitmap, this does not recycle the source and does not catch
        // OutOfMemoryError.
        val matrix = Matrix()
        matrix.postRotate(90f)
        return Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, matrix, true)
    }

    fun setViewHeight(view: View, height: Int) {
        val params = view.layoutParams
        // Reassigns layoutParams only when the height changes, since the setter requests a new
        // layout pass; layoutParams is assumed to be non-null.
        if (params.height != height) {
            params.height = height
            view.layoutParams = params
        }
    }
}
