/*
 * Gson data holder for a response. It exposes the event, params, source, full URL, custom id and
 * referrer as non-null lateinit strings filled in by deserialization.
 */
package com.pelsavio.qrscan.utils.tclog

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
class OneLinkInfoResponseEntity {
    @SerializedName("event_id")
    lateinit var event_id: String

    @SerializedName("params")
    lateinit var params: String

    @SerializedName("source")
    lateinit var source: String

    @SerializedName("full_url")
    lateinit var full_url: String

    @SerializedName("custom_id")
    lateinit var custom_id:String

    @SerializedName("referrer")
    lateinit var referrer: String
}
