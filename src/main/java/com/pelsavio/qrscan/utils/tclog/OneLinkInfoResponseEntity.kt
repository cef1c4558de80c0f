package com.pelsavio.qrscan.utils.tclog

import androidx.annotation.Keep

@Keep
class OneLinkInfoResponseEntity {
    /**
     * Reading any property that was never assigned throws UninitializedPropertyAccessException, so
     * the caller must fill every one.
     */
    @p5.c_2("event_id")
    lateinit var event_id: String

    @p5.c_2("params")
    lateinit var params: String

    @p5.c_2("source")
    lateinit var source: String

    @p5.c_2("full_url")
    lateinit var full_url: String

    @p5.c_2("custom_id")
    lateinit var custom_id:String

    @p5.c_2("referrer")
    lateinit var referrer: String
}
