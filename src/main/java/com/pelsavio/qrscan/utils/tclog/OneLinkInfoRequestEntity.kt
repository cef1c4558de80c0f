package com.pelsavio.qrscan.utils.tclog

import androidx.annotation.Keep

@Keep
class OneLinkInfoRequestEntity {
    /**
     * Every property is lateinit, so reading one that was never assigned throws
     * UninitializedPropertyAccessException.
     */
    @p5.c_2("os_version")
    lateinit var os_version: String

    @p5.c_2("timezone")
    lateinit var timezone: String

    @p5.c_2("screen_resolution")
    lateinit var screen_resolution: IntArray

    @p5.c_2("platform")
    lateinit var platform: String

    @p5.c_2("product_name")
    lateinit var product_name: String

    @p5.c_2("uuid")
    lateinit var uuid: String

    @p5.c_2("event_id")
    lateinit var event_id: String
}
