/*
 * Retrofit interface for a JSON POST to events/app-information that sends a request entity and
 * returns the parsed response entity.
 */
package com.pelsavio.qrscan.utils.tclog;

import retrofit2.Call;

import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface OneLinkInfoApi {
    @Headers({"Content-Type:application/json"})
    @POST("events/app-information")
    Call<OneLinkInfoResponseEntity> fetchOneLinkInfo(@Body OneLinkInfoRequestEntity requestEntity);
}
