/*
 * Reads the Play install referrer and saves its campaign parameters in an MMKV store.
 * startReferrerCheck connects only while the persisted is_first_launch flag is true. The client
 * then calls onInstallReferrerSetupFinished, which on OK passes the referrer string to
 * parseURLParameters, closes the connection, and sends an open_app log. Parsing a non-empty
 * referrer clears the flag, so later launches skip the check.
 */
package com.pelsavio.qrscan.utils.tclog

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.tencent.mmkv.MMKV
import com.pelsavio.android.base.util.Log
import com.pelsavio.qrscan.TmmsApp
import app.util.AppContextHolder
import java.io.UnsupportedEncodingException
import java.net.URLDecoder

class PlayClientReferrer : InstallReferrerStateListener {
    private lateinit var referrerClient: InstallReferrerClient

    private fun parseURLParameters(referral: String?) {
        Log.i(TAG, "referer url: $referral")
        // A null or empty referrer returns without clearing is_first_launch, so the check runs
        // again on the next launch.
        var str = referral ?: return
        if (str.isNotEmpty()) {
            // Decoding happens only when the string has a percent sign. A malformed escape throws
            // IllegalArgumentException, and parsing then goes on with the raw string.
            if (str.contains("%")) {
                try {
                    str = URLDecoder.decode(str, "UTF-8")
                } catch (e: UnsupportedEncodingException) {
                    Log.w(TAG, "string encoding unsupported")
                    mmkv.encode("is_first_launch", false)
                    return
                } catch (e: IllegalArgumentException) {
                    Log.w(TAG, "string just contains %, no need decode")
                }
            }
            Log.v(TAG, "In parseURLParameters, s = $str")
            val map = HashMap<String, String?>()
            // Each pair is split on "=", and only the first two pieces are used, so "a=b=c" maps a
            // to b. A bare "flag" maps to null. If a key repeats, the later value wins.
            val args = str.split("&")
            Log.v(TAG, "length = ${args.size}")
            for (s in args) {
                val param = s.split("=")
                if (param.size > 1) {
                    map[param[0]] = param[1]
                    Log.v(TAG, "as2[0] = ${param[0]}, as2[1] = ${param[1]}")
                } else if (param.size == 1) {
                    map[param[0]] = null
                }
            }
            // Only these keys are saved, and only when they have a value, so absent keys keep
            // whatever was stored before.
            val utmKeys = arrayOf(
                "utm_source",
                "utm_medium",
                "utm_term",
                "utm_content",
                "utm_campaign",
                "event_id",
                "p"
            )
            for (key in utmKeys) {
                val value = map[key]
                Log.v(TAG, "key=$key, value = $value")
                if (value != null) {
                    mmkv.putString(key, value)
                }
            }

            val utmCampaign = map["utm_campaign"]
            val utmContent = map["utm_content"]
            val utmSource = map["utm_source"]
            val utmMedium = map["utm_medium"]
            val utmTerm = map["utm_term"]
            val eventId = map["event_id"]
            // The label joins the parts that are present in a fixed order. For example,
            // utm_source=g&utm_term=x gives "#Source-g#Term-x".
            var label = ""
            if (utmSource != null) {
                label += "#Source-$utmSource"
            }
            if (utmMedium != null) {
                label += "#Medium-$utmMedium"
            }
            if (utmTerm != null) {
                label += "#Term-$utmTerm"
            }
            if (utmContent != null) {
                label += "#Content-$utmContent"
            }
            Log.d(TAG, "Campaign_Name = $utmCampaign, label = $label")
            // Clearing the flag here stops startReferrerCheck from connecting again.
            mmkv.encode("is_first_launch", false)
        }
    }

    override fun onInstallReferrerSetupFinished(responseCode: Int) {
        try {
            when (responseCode) {
                InstallReferrerClient.InstallReferrerResponse.OK -> {
                    // Connection established
                    Log.i(TAG, "Connection established")
                    // Reading installReferrer can throw; the catch below then skips both
                    // endConnection and the log call.
                    val details = referrerClient.installReferrer
                    parseURLParameters(details?.installReferrer)
                    referrerClient.endConnection()
                }
                InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                    // Feature not supported
                    Log.i(TAG, "API not available on the current Play Store app")
                }
                InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                    // Service unavailable
                    Log.i(TAG, "Connection couldn't be established")
                }
            }
            // This log call also runs for the non-OK response codes and for codes not handled
            // above.
            TcLogUtil.sentTcLog(TmmsApp.getAppContext().applicationContext, "app", "open_app")
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    override fun onInstallReferrerServiceDisconnected() {
        Log.i(TAG, "InstallReferrerService disconnected")
    }

    /**
     * This is the only place referrerClient is assigned, and the callbacks use it. They run only
     * after startConnection, so it is set by then.
     */
    fun startReferrerCheck() {
        val isFirstLaunch = mmkv.decodeBool("is_first_launch", true)
        if (isFirstLaunch) {
            val context = AppContextHolder.getContext() ?: return
            referrerClient = InstallReferrerClient.newBuilder(context).build()
            referrerClient.startConnection(this)
        }
    }

    companion object {
        private const val TAG = "PlayClientReferrer"
        /**
         * The store is created lazily and shared by every instance. The !! throws if MMKV returns
         * no store.
         */
        val mmkv: MMKV by lazy {
            MMKV.mmkvWithID("ReferralParamsFile")!!
        }
    }
}
