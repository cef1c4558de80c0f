/*
 * Keeps one shared OkHttpClient and hands out Retrofit builders that parse JSON with Gson, so
 * callers add only a base URL before building.
 */
package com.pelsavio.qrscan.utils.tclog

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object HttpClientFactory {

    @JvmStatic
    val client: OkHttpClient = createClient()

    @JvmStatic
    fun createClient(): OkHttpClient {
        return OkHttpClient.Builder().build()
    }

    /**
     * newBuilder().build() returns a separate client that shares the given client's connection
     * pool and dispatcher.
     */
    @JvmStatic
    fun createRetrofitBuilder(okHttpClient: OkHttpClient): Retrofit.Builder =
        Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create())
            .client(okHttpClient.newBuilder().build())
}
