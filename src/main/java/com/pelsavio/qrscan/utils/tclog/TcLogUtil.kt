/*
 * Sends analytics events from a background coroutine. sentTcLog first checks for a stored custom
 * ID. When none is stored but the referrer storage holds an event ID, it posts device details to
 * obtain one, saves it in prefs, and only then sends the event. sendTelemetry fills a URL template
 * from string resources with the hex-encoded page and event, a hashed device ID, the URL-encoded
 * extra info, the device UUID and the custom ID, then posts it and only logs the outcome. Two
 * helpers build JSON strings that carry the referral utm_source.
 */
package com.pelsavio.qrscan.utils.tclog

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import com.pelsavio.android.base.util.Log
import com.pelsavio.qrscan.QrScanPrefs
import com.pelsavio.qrscan.R
import java.net.URLEncoder
import java.nio.charset.Charset
import java.util.Random
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import app.util.AppContextHolder
import app.util.DeviceIdUtil
import app.util.Hashes

object TcLogUtil {
    private const val TAG = "TcLogUtil"

    /**
     * Returns at once, because all work runs on the IO dispatcher. Once a custom ID is stored,
     * later calls skip the lookup and send directly.
     */
    fun sentTcLog(
        context: Context,
        page: String,
        event: String,
        additionalInfo: String = ""
    ) {
        GlobalScope.launch(Dispatchers.IO) {
            val customId: String = QrScanPrefs.getTcCustomId()
            if (customId.isEmpty()) {
                val referralParams = PlayClientReferrer.mmkv
                val eventId = referralParams.getString("event_id", "")!!
                // no custom ID yet: fetch it first when an event ID is known
                if (!eventId.isEmpty()) {
                    // The return is needed because getTCCustomIDInternal sends the event from its
                    // own callbacks; falling through would send the same event twice.
                    getTCCustomIDInternal(context, page, event, additionalInfo)
                    return@launch
                }
            }
            // Reached when a custom ID exists or no event ID is known; in the second case the
            // custom ID slot of the log is empty.
            sendTelemetry(context, page, event, additionalInfo)
        }
    }

    private fun getTCCustomIDInternal(
        context: Context,
        page: String,
        event: String,
        extraInfo: String
    ) {
        // A new Retrofit instance is built on each call, on top of the shared client.
        val httpClient = HttpClientFactory.client
        val retrofit = HttpClientFactory.createRetrofitBuilder(httpClient)
            .baseUrl("https://api.link.example")
            .build()
        val infoAPI = retrofit.create(OneLinkInfoApi::class.java)

        val entity = OneLinkInfoRequestEntity()
        entity.uuid = (DeviceIdUtil.getDeviceId(AppContextHolder.getContext()))
        entity.timezone = (java.util.TimeZone.getDefault().id)
        // The order is height then width, and either value is -1 when it can't be read.
        entity.screen_resolution =
            intArrayOf(getScreenHeight(AppContextHolder.getContext()), getScreenWidth(AppContextHolder.getContext()))
        entity.product_name = "QR Scanner"
        entity.platform = "Android"
        entity.os_version = Build.VERSION.RELEASE
        val referralParams = PlayClientReferrer.mmkv
        // This is the same event_id that sentTcLog found non-empty before calling here.
        entity.event_id = referralParams.getString("event_id", "")!!


        // enqueue is asynchronous, and both callbacks end by sending the event, so it goes out
        // exactly once whatever the lookup result.
        infoAPI.fetchOneLinkInfo(entity).enqueue(object : Callback<OneLinkInfoResponseEntity> {
            override fun onResponse(
                call: Call<OneLinkInfoResponseEntity>,
                response: Response<OneLinkInfoResponseEntity>
            ) {
                try {
                    // An unsuccessful response, an empty body or a null custom_id stores nothing,
                    // and the event is sent with whatever custom ID the prefs still hold.
                    if (response.isSuccessful()) {
                        val result: OneLinkInfoResponseEntity? =
                            response.body()

                        result?.custom_id?.let { customId ->
                            QrScanPrefs.setTcCustomId(customId)

                        }
                    }
                } catch (e: UninitializedPropertyAccessException) {
                    Log.d(TAG, e.message.toString())
                }
                // This call sits outside the try block, so the event is sent even when storing the
                // custom ID threw.
                runBlocking {
                    sendTelemetry(context, page, event, extraInfo)
                }
            }

            // Without the custom ID the event is still sent, as after an unsuccessful response.
            override fun onFailure(call: Call<OneLinkInfoResponseEntity>, t: Throwable) {
                sendTelemetry(context, page, event, extraInfo)
            }
        })
    }

    /**
     * Never throws: it returns -1 for a null context or a failed metrics read.
     */
    private fun getScreenWidth(context: Context?): Int {
        if (context == null) {
            return -1
        }
        var width = -1
        try {
            width = context.getResources().getDisplayMetrics().widthPixels
        } catch (ignored: Exception) {
        }

        return width
    }

    /**
     * Follows the same -1 rule as getScreenWidth.
     */
    fun getScreenHeight(context: Context?): Int {
        if (context == null) {
            return -1
        }
        var height = -1
        try {
            height = context.getResources().getDisplayMetrics().heightPixels
        } catch (ignored: Exception) {
        }

        return height
    }

    /**
     * For example, a utm_source of newsletter gives {"Source":"newsletter"}.
     */
    fun getUtmSourceJson(): String {
        val referralParams = PlayClientReferrer.mmkv
        return JSONObject()
            .put("Source", referralParams.getString("utm_source", ""))
            .toString()
    }

    fun buildUrlResultJson(url: String, result: String): String {
        val jsonObject = JSONObject()
        try {
            val referralParams = PlayClientReferrer.mmkv
            jsonObject.put(
                "Source",
                referralParams.getString("utm_source", "")
            )
            jsonObject.put("Type", "url")
            jsonObject.put("URL", url)
            jsonObject.put("Result", result)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return jsonObject.toString()
    }

    /**
     * The positional arguments must match the placeholder order in the telemetry_url resource;
     * empty strings fill the slots this code doesn't use.
     */
    private fun sendTelemetry(
        context: Context,
        page: String,
        event: String,
        extraInfo: String
    ) {
        val httpClient = HttpClientFactory.client
        val retrofit = HttpClientFactory.createRetrofitBuilder(httpClient)
            .baseUrl("https://dataservice.example")
            .build()
        val telemetryApi = retrofit.create(TcLogApi::class.java)
        val telemetryUrl = context.resources.getString(R.string.telemetry_url)

        // page and event are turned into UTF-8 bytes before hex encoding. The device ID from
        // getDeviceId is hashed through Hashes with MD5, and extraInfo is URL-encoded so it can
        // sit inside the URL.
        val sendInfo = String.format(
            telemetryUrl,
            "YOUR_PRODUCT_ID",
            Hashes.toHex(page.toByteArray(Charset.forName("UTF-8"))),
            Hashes.toHex(event.toByteArray(Charset.forName("UTF-8"))),
            "",
            "",
            "",
            Hashes.hashString(getDeviceId(context), "MD5"),
            "",
            URLEncoder.encode(extraInfo, "UTF-8"),
            DeviceIdUtil.getDeviceId(AppContextHolder.getContext())
                .let { uuid -> if (!uuid.isEmpty()) uuid else "" },
            QrScanPrefs.getTcCustomId()
        )
        // The result is only logged, with no retry, so a failed post loses the event.
        telemetryApi.postLog(sendInfo).enqueue(SentTcLogCallback())
    }

    /**
     * The resolved ID is cached in prefs under the IMEI value, so after the first call every later
     * call returns the same ID.
     */
    private fun getDeviceId(context: Context): String {
        var deviceId: String = QrScanPrefs.getImeiValue()
        // A stored value made only of whitespace counts as unset.
        if (deviceId != "" && deviceId.trim { it <= ' ' }.isNotEmpty()) {
            return deviceId
        }
        val resolver = context.contentResolver
        val androidID = Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID)

        // an empty or known-invalid Android ID falls back to a random ID
        if (TextUtils.isEmpty(androidID) || "9774d56d682e549c".equals(androidID, ignoreCase = true)) {
            Log.debug(TAG, "Illegal AndroidID: $androidID")
            // For example, nextLong 123456789012345678 % 10000000000000000 gives 3456789012345678.
            // A negative nextLong keeps its sign, so the ID may start with "-".
            deviceId = (Random(System.currentTimeMillis()).nextLong() % 10000000000000000L).toString()
            Log.debug(TAG, "Device Id(Random): $deviceId")
        } else {
            deviceId = androidID
        }
        // Persisting the ID keeps a random fallback stable across calls for as long as the prefs
        // keep it.
        QrScanPrefs.setImeiValue(deviceId)

        return deviceId
    }

    /**
     * Logs only. A null response is logged as code "null".
     */
    class SentTcLogCallback<T> : Callback<T> {

        override fun onFailure(call: Call<T>, e: Throwable) {
            Log.d(TAG, "sentTcLogInternal failure")
        }

        override fun onResponse(call: Call<T>, response: Response<T>?) {
            Log.i(TAG, "sentTcLogInternal response:" + response?.code())
        }
    }

}
