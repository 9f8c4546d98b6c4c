package com.norvino;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * Upload endpoint, relative to the "gtewrapper/" base that AnalyticsManager builds.
 */
public interface AnalyticsApi {
    @POST("analytics/events")
    Call<ResponseBody> sendEvents(@Header("Authorization") String authorization, @Body EventLogRequest request);
}
