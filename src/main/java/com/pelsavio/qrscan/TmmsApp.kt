/*
 * Sets up process-wide state when the application starts: it publishes the context through a
 * static holder, initialises key-value storage, registers a package add/remove receiver, and
 * starts analytics keyed by a hashed device ID. It then resets the launch, close and rating
 * counters in the "setting" preferences when the version code rises. On an IO coroutine it
 * configures remote config and records store, promotion and direct-open parameters for analytics.
 * The static context is only set inside onCreate, so anything reading it must run after the
 * application object is created.
 */
package com.pelsavio.qrscan

import analytics.Analytics
import analyticsconfig.AnalyticsConfig
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import com.tencent.mmkv.MMKV
import com.pelsavio.android.base.util.Log
import com.pelsavio.android.base.util.PackageListReceiver
import com.pelsavio.qrscan.utils.CommonUtils
import com.pelsavio.qrscan.utils.tclog.PlayClientReferrer
import app.util.AppContextHolder
import app.util.DeviceIdUtil
import app.util.Hashes
import configsettings.RemoteConfigSettings
import firebasektx.FirebaseInstance
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import remoteconfigktx.FirebaseRemoteConfigHolder

class TmmsApp : Application() {

    companion object {
        /**
         * Null until onCreate runs; getAppContext throws a NullPointerException through the !! if
         * it is called before that.
         */
        private var appContext: Context? = null
        fun getAppContext(): Context {
            return appContext!!
        }
    }

    override fun onCreate() {
        super.onCreate()
        appContext = this
        AppContextHolder.setContext(this)
        MMKV.initialize(this)
        // From Android 8 on, package broadcasts reach only receivers registered at run time.
        ContextCompat.registerReceiver(this, PackageListReceiver(), IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_ADDED)
            addAction(Intent.ACTION_PACKAGE_REMOVED)
            addDataScheme("package")
        }, ContextCompat.RECEIVER_EXPORTED)
        // The analytics identity is the MD5 hash of the Android ID, read through appContext, which
        // must already be set above.
        Analytics.init(appContext, AnalyticsConfig(), Hashes.hashString(DeviceIdUtil.getAndroidId(appContext), "MD5"))
        /** 產品版本有變動時須重置 APP 開啟及關閉的次數 */
        val settings = this.getSharedPreferences("setting", Context.MODE_PRIVATE)
        val oldVersionCode = settings.getInt("vercode", 0)
        val newVersionCode = CommonUtils.getVersionCode(this)
        // Dividing by 10^6 does not change the sign, so the counters reset whenever the new code
        // is larger. For example, old 0 and new 1234567 gives 1.234567 > 0, so they reset; an
        // equal or lower code gives 0 or less and leaves them.
        if ((newVersionCode - oldVersionCode) / Math.pow(10.0, 6.0) > 0) {
            val editor = settings.edit()
            editor.putInt("vercode", newVersionCode)
            editor.putInt("launch_times", 0)
            editor.putInt("close_times", 0)
            editor.putBoolean("has_rated", false)
            // commit writes synchronously, so the reset is stored before onCreate continues.
            editor.commit()
        }

        // GlobalScope ties this work to the process rather than to any component, so onCreate
        // returns without waiting for it.
        GlobalScope.launch(Dispatchers.IO) {
            val firebaseRemoteConfig = FirebaseRemoteConfigHolder.getRemoteConfig(FirebaseInstance.instance)

            val configSettings = RemoteConfigSettings.Builder().build()
            firebaseRemoteConfig.setConfigSettingsAsync(configSettings)
            firebaseRemoteConfig.setDefaultsAsync(R.xml.firebase_remote_config)

            firebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener { task ->
                    try {
                        // The infix and evaluates both sides, so task.result is read even after a
                        // failed fetch; any exception from that read is caught below and logged.
                        val logMsg = if (task.isSuccessful and task.result) {
                            "remoteConfig fetchAndActivate success!"
                        } else {
                            "remoteConfig fetchAndActivate failed!"
                        }

                        Log.i("TmmsApp", logMsg)
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                        Log.i("TmmsApp", "remoteConfig fetchAndActivate exception!")
                    }
                }

            val analytics = Analytics.getInstance(applicationContext)

            analytics.setParam(Constants.STORE, "gp")
            // Stores "true" when the promotion is not hidden.
            analytics.setParam(Constants.PROMO, (!CommonUtils.isPromoHidden()).toString())
            analytics.setParam(
                Constants.DIRECT_OPEN, getSharedPreferences("setting", Context.MODE_PRIVATE)
                    .getBoolean("direct_open", false).toString()
            )
        }

        // Catching Throwable keeps a failed referrer check from aborting application startup.
        try {
            PlayClientReferrer().startReferrerCheck()
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

}
