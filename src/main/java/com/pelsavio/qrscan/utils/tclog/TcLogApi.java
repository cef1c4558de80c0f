/*
 * Retrofit interface that sends a GET to a full URL given on each call; the response body is
 * discarded.
 */
package com.pelsavio.qrscan.utils.tclog;

import retrofit2.Call;

import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Url;

public interface TcLogApi {
    @GET
    @Headers({"Content-Type:application/json"})
    Call<Void> postLog(@Url String str);
}
