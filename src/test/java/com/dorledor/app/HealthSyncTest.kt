/*
 * Tests the Health Connect sync from stored records to the HTTP request. Records go in through the
 * androidx client, the activity launches and the bridge stores a token. The request the api server
 * receives is then checked for its Authorization header, its JSON keys and its computed totals.
 * Further tests cover a denied permission, a phone without Health Connect, the worker's FAILED and
 * retry outcomes, the periodic schedule kept by KEEP, empty data and the bridge's string answers.
 */
package com.dorledor.app

import android.os.Build
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Percentage
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.dorledor.stubs.DorleDorApiStandIn
import com.dorledor.stubs.Phone
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

class HealthSyncTest : AppTest() {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own started server,
     * which stopApi shuts afterwards.
     */
    private val api = DorleDorApiStandIn().start()
    /**
     * Fixed once per instance, so every ago offset in a test is measured from the same moment.
     */
    private val now = Instant.now()
    private val manual = Metadata.manualEntry()
    /**
     * This is the set that answerPermissions grants in full or in part. It is recomputed on each
     * access from a new HealthConnectManager.
     */
    private val required get() = HealthConnectManager(app).getRequiredPermissions()

    @After
    fun stopApi() = api.stop()

    private fun ago(minutes: Long) = now.minus(minutes, ChronoUnit.MINUTES)

    /** Writes records as another app on the phone would, through the androidx client. */
    private fun insert(vararg records: Record) = runBlocking {
        HealthConnectClient.getOrCreate(app).insertRecords(records.toList())
    }

    /**
     * Waits at most 10 seconds; the !! turns a timeout, which returns null, into a test failure.
     */
    private fun takeRequest(): RecordedRequest = api.server.takeRequest(10, TimeUnit.SECONDS)!!

    @Test
    fun `all seven permissions granted sends the last 24 hours with the stored token`() {
        // The steps record from 25 hours ago lies outside the 24-hour window. That is why
        // total_steps_today must be 500 + 700 = 1200, and not 11199 with the 9999 added.
        insert(
            StepsRecord(ago(120), null, ago(60), null, 500, manual),
            StepsRecord(ago(50), null, ago(40), null, 700, manual),
            StepsRecord(ago(25 * 60), null, ago(25 * 60 - 10), null, 9999, manual),
            HeartRateRecord(
                ago(20), null, ago(10), null,
                listOf(HeartRateRecord.Sample(ago(20), 60), HeartRateRecord.Sample(ago(15), 72)), manual
            ),
            SleepSessionRecord(
                ago(600), null, ago(480), null, manual,
                stages = listOf(
                    SleepSessionRecord.Stage(ago(600), ago(570), SleepSessionRecord.STAGE_TYPE_LIGHT),
                    SleepSessionRecord.Stage(ago(570), ago(525), SleepSessionRecord.STAGE_TYPE_DEEP),
                    SleepSessionRecord.Stage(ago(525), ago(480), SleepSessionRecord.STAGE_TYPE_SLEEPING)
                )
            ),
            ExerciseSessionRecord(ago(300), null, ago(270), null, manual, ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, exerciseRoute = null),
            ExerciseSessionRecord(ago(260), null, ago(200), null, manual, ExerciseSessionRecord.EXERCISE_TYPE_GOLF, exerciseRoute = null),
            OxygenSaturationRecord(ago(100), null, Percentage(97.0), manual),
            OxygenSaturationRecord(ago(90), null, Percentage(99.0), manual),
            RestingHeartRateRecord(ago(200), null, 58, manual),
            RestingHeartRateRecord(ago(100), null, 55, manual),
            TotalCaloriesBurnedRecord(ago(120), null, ago(60), null, Energy.kilocalories(1.5), manual),
            TotalCaloriesBurnedRecord(ago(60), null, ago(30), null, Energy.kilocalories(0.5), manual)
        )
        val activity = Phone.launch()
        // The token is stored before the permission answer, because the request is only expected
        // once all required permissions are granted.
        bridge(activity).setToken("token-1")

        answerPermissions(activity, required)

        val request = takeRequest()
        assertEquals("Bearer token-1", request.getHeader("Authorization"))
        assertEquals(
            setOf(
                "sync_date", "steps", "heart_rate", "sleep", "activities", "oxygen_saturation", "total_steps_today",
                "total_calories_today", "resting_heart_rate", "avg_spo2", "sleep_duration_minutes", "device_name"
            ),
            JSONObject(request.body.readUtf8()).keys().asSequence().toSet()
        )
        val payload = api.received.single()
        assertEquals(listOf(500L, 700L), payload.steps.map { it.count })
        assertEquals(1200L, payload.total_steps_today)
        assertEquals(listOf(60L, 72L), payload.heart_rate.map { it.bpm })
        // Stage minutes are 600 − 570 = 30 light, 570 − 525 = 45 deep and 525 − 480 = 45 for
        // STAGE_TYPE_SLEEPING, which is sent as unknown. The session spans 600 − 480 = 120
        // minutes.
        assertEquals(listOf("light" to 30L, "deep" to 45L, "unknown" to 45L), payload.sleep.map { it.stage to it.duration_minutes })
        assertEquals(120L, payload.sleep_duration_minutes)
        // Running keeps its own name, while golf is sent as other.
        assertEquals(listOf("running", "other"), payload.activities.map { it.activity_type })
        // The average is (97 + 99) / 2 = 98.
        assertEquals(98.0, payload.avg_spo2!!, 0.001)
        // 55 is both the later and the lower of the two readings, so this check does not tell
        // which rule picks it.
        assertEquals(55L, payload.resting_heart_rate)
        // 1.5 + 0.5 kilocalories is 2 kilocalories, and the payload carries it as 2000.0, that is,
        // in calories.
        assertEquals(2000.0, payload.total_calories_today, 0.001)
        assertEquals(Build.MODEL, payload.device_name)
    }

    @Test
    fun `a denied permission is logged and nothing is sent`() {
        val activity = Phone.launch()
        bridge(activity).setToken("token-1")
        // Exactly one required permission is withheld, so the logged list must name that one
        // alone.
        val restingHeartRate = required.single { it.endsWith("READ_RESTING_HEART_RATE") }

        answerPermissions(activity, required - restingHeartRate)

        assertEquals(1, logged("Health Connect permissions denied: [$restingHeartRate]"))
        assertEquals(0, api.server.requestCount)
    }

    @Test
    fun `without Health Connect the app requests nothing and the worker sends nothing`() {
        // With the healthconnect system service unavailable, the launch is expected to log once
        // and request none of the required permissions. The bridge then answers false, and the
        // worker ends FAILED before sending anything.
        ShadowServiceManager.setServiceAvailability("healthconnect", false)
        val activity = Phone.launch()
        val bridge = bridge(activity)
        bridge.setToken("token-1")

        assertEquals(1, logged("Health Connect is not available on this device"))
        assertNull(shadowOf(activity).lastRequestedPermission?.requestedPermissions?.firstOrNull { it in required })
        assertEquals("false", bridge.isHealthConnectAvailable())
        HealthSyncWorker.enqueueImmediate(app)
        assertEquals(WorkInfo.State.FAILED, awaitWork(HealthSyncWorker.IMMEDIATE_WORK_NAME).state)
        assertEquals(0, api.server.requestCount)
    }

    @Test
    fun `the worker fails without a token and retries when the API refuses`() {
        // No token is stored yet, so the worker fails at once and no request is sent.
        HealthSyncWorker.enqueueImmediate(app)
        assertEquals(WorkInfo.State.FAILED, awaitWork(HealthSyncWorker.IMMEDIATE_WORK_NAME).state)
        assertEquals(0, api.server.requestCount)

        JsBridge(app).setToken("token-1")
        // Every request now gets HTTP 500, which the worker answers with a retry. The work goes
        // back to ENQUEUED after one attempt, and exactly one request reaches the server.
        api.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(500)
        }
        HealthSyncWorker.enqueueImmediate(app)
        val retried = awaitWork(HealthSyncWorker.IMMEDIATE_WORK_NAME)
        assertEquals(WorkInfo.State.ENQUEUED to 1, retried.state to retried.runAttemptCount)
        assertEquals(1, api.server.requestCount)
    }

    @Test
    fun `the periodic schedule runs the sync and is kept when scheduled again`() {
        JsBridge(app).setToken("token-1")

        // The first call starts the periodic work at once under the synchronous executor. The
        // second call, with KEEP, leaves that work in place, so one work and one request remain.
        HealthSyncWorker.schedulePeriodicSync(app)
        takeRequest()
        HealthSyncWorker.schedulePeriodicSync(app)

        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork(HealthSyncWorker.PERIODIC_WORK_NAME).get().size)
        assertEquals(1, api.server.requestCount)
    }

    @Test
    fun `no SpO2 readings gives a null average and empty data gives zero totals`() = runBlocking {
        // With no records, avg_spo2 and resting_heart_rate stay null rather than 0, while the two
        // totals are 0.
        val payload = HealthConnectManager(app).readTodayData()
        assertNull(payload.avg_spo2)
        assertNull(payload.resting_heart_rate)
        assertEquals(0L to 0.0, payload.total_steps_today to payload.total_calories_today)
    }

    @Test
    fun `the bridge answers from stored state and starts the sync and the permission flow`() {
        val activity = Phone.launch()
        val bridge = bridge(activity)
        assertEquals("false", bridge.hasToken())

        bridge.setToken("token-2")
        assertEquals("token-2" to "true", bridge.getToken() to bridge.hasToken())
        assertEquals(Build.MODEL, bridge.getDeviceName())
        assertEquals("true", bridge.isHealthConnectAvailable())

        bridge.triggerSync()
        assertEquals("Bearer token-2", takeRequest().getHeader("Authorization"))

        bridge.requestHealthConnectPermissions()
        Phone.settle()
        // The count is two: the request made at launch and the one started by the bridge's
        // requestHealthConnectPermissions.
        assertEquals(2, logged("Required permissions:"))
        assertFalse(activity.isFinishing)
    }
}
