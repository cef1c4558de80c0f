package com.pelsavio.qrscan.utils.tclog

import okhttp3.OkHttpClient
import retrofit2.Retrofit

object HttpClientFactory {

    /**
     * Built once when the object is first used and shared by every Retrofit builder.
     */
    @JvmStatic
    val client: OkHttpClient = createClient()

    @JvmStatic
    fun createClient(): OkHttpClient {
        return OkHttpClient.Builder().build()
    }

    @JvmStatic
    fun createRetrofitBuilder(okHttpClient: OkHttpClient): Retrofit.Builder =
        Retrofit.Builder()
            .addConverterFactory(f8.a_2.f())
            .client(okHttpClient.newBuilder().build())
}
