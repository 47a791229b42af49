/*
 * Holds the data for one health sync upload. It pairs time-stamped record lists with daily summary
 * values and a device name. Every property uses a snake_case name, and all times are plain
 * Strings.
 */
package com.dorledor.app

/**
 * The total steps and calories for the day are required, while the resting heart rate, average
 * SpO2 and sleep minutes may be null.
 */
data class HealthSyncPayload(
    val sync_date: String,
    val steps: List<StepRecord>,
    val heart_rate: List<HeartRateRecord>,
    val sleep: List<SleepRecord>,
    val activities: List<ActivityRecord>,
    val oxygen_saturation: List<OxygenSaturationRecord>,
    val total_steps_today: Long,
    val total_calories_today: Double,
    val resting_heart_rate: Long?,
    val avg_spo2: Double?,
    val sleep_duration_minutes: Long?,
    val device_name: String
) {
    data class StepRecord(
        val start_time: String,
        val end_time: String,
        val count: Long
    )
    data class HeartRateRecord(
        val time: String,
        val bpm: Long
    )
    data class SleepRecord(
        val start_time: String,
        val end_time: String,
        val duration_minutes: Long,
        val stage: String
    )
    /**
     * The calories, distance and steps fields are nullable, so an activity can be sent without any
     * of them.
     */
    data class ActivityRecord(
        val start_time: String,
        val end_time: String,
        val activity_type: String,
        val calories: Double?,
        val distance_meters: Long?,
        val steps: Long?
    )
    data class OxygenSaturationRecord(
        val time: String,
        val percentage: Double
    )
}
