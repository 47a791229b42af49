// Stand-in for the platform's Health Connect service, which Robolectric doesn't publish. It holds the
// records that are inserted through the real androidx client, as other apps on the phone would write
// them, and answers reads filtered by record type and time range.
package com.dorledor.stubs

import android.health.connect.HealthConnectException
import android.health.connect.HealthConnectManager
import android.health.connect.InsertRecordsResponse
import android.health.connect.ReadRecordsRequest
import android.health.connect.ReadRecordsRequestUsingFilters
import android.health.connect.ReadRecordsResponse
import android.health.connect.TimeInstantRangeFilter
import android.health.connect.aidl.IHealthConnectService
import android.health.connect.datatypes.InstantRecord
import android.health.connect.datatypes.IntervalRecord
import android.health.connect.datatypes.Record
import android.os.OutcomeReceiver
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers

@Implements(HealthConnectManager::class, minSdk = 34)
class HealthConnectStandIn {

    @Implementation
    fun insertRecords(
        records: List<Record>,
        executor: Executor,
        callback: OutcomeReceiver<InsertRecordsResponse, HealthConnectException>
    ) {
        records.forEach { it.metadata.id = UUID.randomUUID().toString() }
        synchronized(stored) { stored += records }
        executor.execute { callback.onResult(InsertRecordsResponse(records)) }
    }

    @Implementation
    fun <T : Record> readRecords(
        request: ReadRecordsRequest<T>,
        executor: Executor,
        callback: OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException>
    ) {
        val range = (request as ReadRecordsRequestUsingFilters<T>).timeRangeFilter
            as TimeInstantRangeFilter
        // A record is in the range when it starts within it, as Health Connect filters.
        fun inRange(time: Instant) = !time.isBefore(range.startTime) && time.isBefore(range.endTime)
        val found = synchronized(stored) {
            stored.filter { request.recordType.isInstance(it) }
                .filter { inRange(if (it is IntervalRecord) it.startTime else (it as InstantRecord).time) }
                .map { request.recordType.cast(it) }
        }
        // -1: there is no further page.
        executor.execute { callback.onResult(ReadRecordsResponse(found, -1)) }
    }

    companion object {
        private val stored = mutableListOf<Record>()

        /**
         * Publishes the service, holding no records, so that HealthConnectClient finds Health
         * Connect available.
         */
        fun install() {
            synchronized(stored) { stored.clear() }
            ShadowServiceManager.addBinderService(
                "healthconnect",
                IHealthConnectService::class.java,
                ReflectionHelpers.createNullProxy(IHealthConnectService::class.java)
            )
        }
    }
}
