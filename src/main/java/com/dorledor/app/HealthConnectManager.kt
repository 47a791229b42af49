/*
 * Reads the past 24 hours of Health Connect data and packs it into one HealthSyncPayload for
 * syncing. readTodayData runs on the IO dispatcher and calls seven private readers over the same
 * time window. Each reader queries one record type through the lazily created client and maps the
 * records to payload rows. readTodayData then sums steps and sleep minutes and averages SpO2. Each
 * reader catches its own errors and returns an empty list, null or 0.0, so one failing type still
 * lets the payload be built.
 */
package com.dorledor.app

import android.content.Context
import android.os.Build
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Holds the Context only to check the SDK status and to create the client.
 */
class HealthConnectManager(private val context: Context) {
    
    /**
     * getOrCreate throws where Health Connect is missing, so the client is created on its first
     * read, after isAvailable has been checked.
     */
    private val healthConnectClient by lazy { HealthConnectClient.getOrCreate(context) }
    
    // Check if Health Connect is available on this device
    suspend fun isAvailable(): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                // Only SDK_AVAILABLE returns true. Any other status, or an exception from the
                // check itself, gives false.
                val availabilityStatus = HealthConnectClient.getSdkStatus(context)
                Timber.d("Health Connect availability status: $availabilityStatus")
                availabilityStatus == HealthConnectClient.SDK_AVAILABLE
            } catch (e: Exception) {
                Timber.e(e, "Error checking Health Connect availability")
                false
            }
        }
    }
    
    // Read permissions for all health data types the app uses
    fun getRequiredPermissions(): Set<String> {
        // There is one read permission for each record type queried by the readers below. If a new
        // reader is added without its permission here, its readRecords call throws, and that
        // reader logs the error and returns its empty fallback.
        return setOf(
            HealthPermission.getReadPermission(StepsRecord::class),
            HealthPermission.getReadPermission(HeartRateRecord::class),
            HealthPermission.getReadPermission(SleepSessionRecord::class),
            HealthPermission.getReadPermission(OxygenSaturationRecord::class),
            HealthPermission.getReadPermission(ExerciseSessionRecord::class),
            HealthPermission.getReadPermission(TotalCaloriesBurnedRecord::class),
            HealthPermission.getReadPermission(RestingHeartRateRecord::class)
        )
    }
    
    // Read all health data of the last 24 hours and return as HealthSyncPayload
    suspend fun readTodayData(): HealthSyncPayload {
        return withContext(Dispatchers.IO) {
            try {
                // This is a rolling window ending now, not the calendar day. A call at 09:00 UTC
                // covers 09:00 UTC of the previous day up to now.
                val now = Instant.now()
                val windowStart = now.minus(24, ChronoUnit.HOURS)
                
                Timber.d("Reading health data from $windowStart to $now")
                
                // Read all data types
                val stepsData = readStepsData(windowStart, now)
                val heartRateData = readHeartRateData(windowStart, now)
                val sleepData = readSleepData(windowStart, now)
                val activitiesData = readActivitiesData(windowStart, now)
                val oxygenData = readOxygenSaturationData(windowStart, now)
                val restingHeartRate = readRestingHeartRate(windowStart, now)
                val totalCalories = readTotalCaloriesBurned(windowStart, now)
                
                // Calculate aggregated metrics
                val totalSteps = stepsData.sumOf { it.count }
                // This adds up the minutes of every emitted stage, awake stages included. A
                // session recorded without stages adds nothing.
                val sleepDuration = sleepData.sumOf { it.duration_minutes }
                // average() on an empty list would give NaN, so the empty case is mapped to null
                // instead.
                val avgSpo2 = if (oxygenData.isNotEmpty()) {
                    oxygenData.map { it.percentage }.average()
                } else null
                
                // Create the payload
                HealthSyncPayload(
                    sync_date = DateTimeFormatter.ISO_LOCAL_DATE.format(now.atZone(ZoneOffset.UTC)),
                    steps = stepsData,
                    heart_rate = heartRateData,
                    sleep = sleepData,
                    activities = activitiesData,
                    oxygen_saturation = oxygenData,
                    total_steps_today = totalSteps,
                    total_calories_today = totalCalories,
                    resting_heart_rate = restingHeartRate,
                    avg_spo2 = avgSpo2,
                    sleep_duration_minutes = sleepDuration,
                    device_name = Build.MODEL
                )
            } catch (e: Exception) {
                Timber.e(e, "Error reading health data from Health Connect")
                // Rethrown so the caller sees failures that the readers did not already absorb,
                // such as errors in aggregation or payload construction.
                throw e
            }
        }
    }
    
    private suspend fun readStepsData(startTime: Instant, endTime: Instant): List<HealthSyncPayload.StepRecord> {
        try {
            val request = ReadRecordsRequest(
                recordType = StepsRecord::class,
                timeRangeFilter = TimeRangeFilter.between(startTime, endTime)
            )
            
            val response = healthConnectClient.readRecords(request)
            
            // Each Health Connect steps record becomes one row. Instant.toString gives ISO-8601
            // UTC timestamps such as 2024-01-01T08:00:00Z.
            return response.records.map { record ->
                HealthSyncPayload.StepRecord(
                    start_time = record.startTime.toString(),
                    end_time = record.endTime.toString(),
                    count = record.count
                )
            }
        } catch (e: Exception) {
            Timber.e(e, "Error reading steps data")
            return emptyList()
        }
    }
    
    private suspend fun readHeartRateData(startTime: Instant, endTime: Instant): List<HealthSyncPayload.HeartRateRecord> {
        try {
            val request = ReadRecordsRequest(
                recordType = HeartRateRecord::class,
                timeRangeFilter = TimeRangeFilter.between(startTime, endTime)
            )
            
            val response = healthConnectClient.readRecords(request)
            
            // Each record holds a series of samples, and every sample becomes its own row. A
            // record with 60 samples yields 60 heart-rate rows.
            return response.records.flatMap { record ->
                record.samples.map { sample ->
                    HealthSyncPayload.HeartRateRecord(
                        time = sample.time.toString(),
                        bpm = sample.beatsPerMinute
                    )
                }
            }
        } catch (e: Exception) {
            Timber.e(e, "Error reading heart rate data")
            return emptyList()
        }
    }
    
    private suspend fun readSleepData(startTime: Instant, endTime: Instant): List<HealthSyncPayload.SleepRecord> {
        try {
            val request = ReadRecordsRequest(
                recordType = SleepSessionRecord::class,
                timeRangeFilter = TimeRangeFilter.between(startTime, endTime)
            )
            
            val response = healthConnectClient.readRecords(request)
            
            // Only the stages are emitted, so the session's own start, end and title are dropped.
            // A session with an empty stage list produces no rows.
            return response.records.flatMap { record ->
                record.stages.map { stage ->
                    val durationMinutes = ChronoUnit.MINUTES.between(
                        stage.startTime, 
                        stage.endTime
                    )
                    
                    /**
                     * The stage code is turned into a text label by mapSleepStage, so codes
                     * outside its four cases arrive as "unknown".
                     */
                    HealthSyncPayload.SleepRecord(
                        start_time = stage.startTime.toString(),
                        end_time = stage.endTime.toString(),
                        duration_minutes = durationMinutes,
                        stage = mapSleepStage(stage.stage)
                    )
                }
            }
        } catch (e: Exception) {
            Timber.e(e, "Error reading sleep data")
            return emptyList()
        }
    }
    
    private suspend fun readActivitiesData(startTime: Instant, endTime: Instant): List<HealthSyncPayload.ActivityRecord> {
        try {
            val request = ReadRecordsRequest(
                recordType = ExerciseSessionRecord::class,
                timeRangeFilter = TimeRangeFilter.between(startTime, endTime)
            )
            
            val response = healthConnectClient.readRecords(request)
            
            // One row per exercise session. Calories, distance and steps are left null here; day
            // totals come only from the separate steps and calories readers.
            return response.records.map { record ->
                HealthSyncPayload.ActivityRecord(
                    start_time = record.startTime.toString(),
                    end_time = record.endTime.toString(),
                    activity_type = mapActivityType(record.exerciseType),
                    calories = null,
                    distance_meters = null,
                    steps = null
                )
            }
        } catch (e: Exception) {
            Timber.e(e, "Error reading activities data")
            return emptyList()
        }
    }
    
    private suspend fun readOxygenSaturationData(startTime: Instant, endTime: Instant): List<HealthSyncPayload.OxygenSaturationRecord> {
        try {
            val request = ReadRecordsRequest(
                recordType = OxygenSaturationRecord::class,
                timeRangeFilter = TimeRangeFilter.between(startTime, endTime)
            )
            
            val response = healthConnectClient.readRecords(request)
            
            // percentage.value is the raw number inside the Percentage wrapper. These values are
            // also what readTodayData averages into avg_spo2.
            return response.records.map { record ->
                HealthSyncPayload.OxygenSaturationRecord(
                    time = record.time.toString(),
                    percentage = record.percentage.value
                )
            }
        } catch (e: Exception) {
            Timber.e(e, "Error reading oxygen saturation data")
            return emptyList()
        }
    }
    
    private suspend fun readRestingHeartRate(startTime: Instant, endTime: Instant): Long? {
        return try {
            val request = ReadRecordsRequest(
                recordType = RestingHeartRateRecord::class,
                timeRangeFilter = TimeRangeFilter.between(startTime, endTime)
            )
            
            val response = healthConnectClient.readRecords(request)
            
            // The most recent reading by time wins rather than an average. With no records in the
            // window, maxByOrNull yields null, the same result as an error.
            response.records.maxByOrNull { it.time }?.beatsPerMinute
        } catch (e: Exception) {
            Timber.e(e, "Error reading resting heart rate")
            null
        }
    }
    
    private suspend fun readTotalCaloriesBurned(startTime: Instant, endTime: Instant): Double {
        return try {
            val request = ReadRecordsRequest(
                recordType = TotalCaloriesBurnedRecord::class,
                timeRangeFilter = TimeRangeFilter.between(startTime, endTime)
            )
            
            val response = healthConnectClient.readRecords(request)
            
            // inCalories reports small calories, so a 250 kcal record adds 250000.0 to the sum. An
            // empty window gives 0.0, which cannot be told apart from a failed read.
            response.records.sumOf { it.energy.inCalories }
        } catch (e: Exception) {
            Timber.e(e, "Error reading total calories burned")
            0.0
        }
    }
    
    // Health Connect sleep stage codes
    private fun mapSleepStage(stage: Int): String {
        // Other stage codes, such as generic sleeping, out of bed or unknown, all fall through to
        // "unknown".
        return when (stage) {
            SleepSessionRecord.STAGE_TYPE_AWAKE -> "awake"
            SleepSessionRecord.STAGE_TYPE_LIGHT -> "light"
            SleepSessionRecord.STAGE_TYPE_DEEP -> "deep"
            SleepSessionRecord.STAGE_TYPE_REM -> "rem"
            else -> "unknown"
        }
    }
    
    // Health Connect exercise type codes
    private fun mapActivityType(exerciseType: Int): String {
        // Any code not listed maps to "other". Pool and open-water swimming both map to "swimming".
        return when (exerciseType) {
            ExerciseSessionRecord.EXERCISE_TYPE_RUNNING -> "running"
            ExerciseSessionRecord.EXERCISE_TYPE_WALKING -> "walking"
            ExerciseSessionRecord.EXERCISE_TYPE_BASKETBALL -> "basketball"
            // The payload label differs from the constant name here: biking is sent as "cycling".
            ExerciseSessionRecord.EXERCISE_TYPE_BIKING -> "cycling"
            ExerciseSessionRecord.EXERCISE_TYPE_HIKING -> "hiking"
            ExerciseSessionRecord.EXERCISE_TYPE_ELLIPTICAL -> "elliptical"
            ExerciseSessionRecord.EXERCISE_TYPE_ROWING -> "rowing"
            ExerciseSessionRecord.EXERCISE_TYPE_SOCCER -> "soccer"
            ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_POOL -> "swimming"
            ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_OPEN_WATER -> "swimming"
            ExerciseSessionRecord.EXERCISE_TYPE_TENNIS -> "tennis"
            ExerciseSessionRecord.EXERCISE_TYPE_STRENGTH_TRAINING -> "strength_training"
            ExerciseSessionRecord.EXERCISE_TYPE_YOGA -> "yoga"
            else -> "other"
        }
    }
}
