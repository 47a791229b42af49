/*
 * Declares one Retrofit endpoint that POSTs a HealthSyncPayload with a caller-supplied
 * Authorization header. Because it is a suspend function, it must be called from a coroutine. It
 * returns the full Response, so the caller checks the status itself.
 */
package com.dorledor.app

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface HealthConnectApiService {
    @POST("/api/wearables/health-connect/sync")
    suspend fun syncHealthData(
        @Header("Authorization") authorization: String,
        @Body payload: HealthSyncPayload
    ): Response<SyncResponse>
}
