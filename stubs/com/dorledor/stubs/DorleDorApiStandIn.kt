// Stand-in for the DorleDor API, which can't be had here: an HTTP server on this machine's loopback
// for the health sync endpoint. It refuses a request without a Bearer token, parses the payload it
// receives, keeps it, and answers with the number of records it received.
package com.dorledor.stubs

import com.dorledor.app.HealthSyncPayload
import com.dorledor.app.HealthSyncWorker
import com.dorledor.app.SyncResponse
import com.google.gson.Gson
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class DorleDorApiStandIn : Dispatcher() {
    val server = MockWebServer()
    val received = CopyOnWriteArrayList<HealthSyncPayload>()
    private val gson = Gson()

    /** Starts the server and points the app's API setting at it. */
    fun start(): DorleDorApiStandIn {
        server.dispatcher = this
        server.start()
        System.setProperty(HealthSyncWorker.API_BASE_URL_PROPERTY, server.url("/").toString())
        return this
    }

    fun stop() {
        System.clearProperty(HealthSyncWorker.API_BASE_URL_PROPERTY)
        server.shutdown()
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        if (request.method != "POST" || request.path != SYNC_PATH) return MockResponse().setResponseCode(404)
        val authorization = request.getHeader("Authorization").orEmpty()
        if (!authorization.startsWith("Bearer ") || authorization.removePrefix("Bearer ").isBlank()) {
            return MockResponse().setResponseCode(401)
        }
        val payload = gson.fromJson(request.body.clone().readUtf8(), HealthSyncPayload::class.java)
        received += payload
        println("[api stand-in] received: ${gson.toJson(payload)}")
        val records = payload.steps.size + payload.heart_rate.size + payload.sleep.size +
            payload.activities.size + payload.oxygen_saturation.size
        return MockResponse().setBody(gson.toJson(SyncResponse(records)))
    }

    companion object {
        const val SYNC_PATH = "/api/wearables/health-connect/sync"
    }
}
