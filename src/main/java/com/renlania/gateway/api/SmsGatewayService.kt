/*
 * Declares the gateway's three HTTP endpoints as suspend Retrofit calls returning raw Response
 * objects, so callers check status codes themselves. The paths are relative and resolve beneath
 * the slash-terminated base URL.
 */
package com.renlania.gateway.api

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Retrofit surface of the gateway server.
 */
interface SmsGatewayService {

    @GET("api/sms/ping")
    suspend fun ping(): Response<ResponseBody>

    @POST("api/sms/jobs/claim")
    suspend fun claim(@Body request: ClaimRequest): Response<ClaimResponse>

    @POST("api/sms/jobs/{job_id}/status")
    suspend fun status(
        @Path("job_id") jobId: String,
        @Body update: StatusUpdate,
    ): Response<ResponseBody>
}
