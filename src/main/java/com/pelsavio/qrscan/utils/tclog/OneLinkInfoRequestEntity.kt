/*
 * Gson data holder for a request body. Each property is written under its snake_case JSON name,
 * and every lateinit property must be assigned before serialization or reading it throws.
 */
package com.pelsavio.qrscan.utils.tclog

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
class OneLinkInfoRequestEntity {
    @SerializedName("os_version")
    lateinit var os_version: String

    @SerializedName("timezone")
    lateinit var timezone: String

    @SerializedName("screen_resolution")
    lateinit var screen_resolution: IntArray

    @SerializedName("platform")
    lateinit var platform: String

    @SerializedName("product_name")
    lateinit var product_name: String

    @SerializedName("uuid")
    lateinit var uuid: String

    @SerializedName("event_id")
    lateinit var event_id: String
}
