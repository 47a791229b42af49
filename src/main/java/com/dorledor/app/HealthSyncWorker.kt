package com.dorledor.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import timber.log.Timber

/**
 * Posts the last 24 hours of Health Connect data to the DorleDor API, with the token that the web
 * app stored through JsBridge.
 */
class HealthSyncWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val token = applicationContext.getEncryptedSharedPreferences().getString(JsBridge.KEY_TOKEN, null)
        if (token.isNullOrEmpty()) {
            // Nothing to send until the user logs in to the web app; the periodic run tries again.
            Timber.w("Health sync skipped: no token")
            return Result.failure()
        }

        val manager = HealthConnectManager(applicationContext)
        if (!manager.isAvailable()) {
            Timber.w("Health sync skipped: Health Connect is not available")
            return Result.failure()
        }

        return try {
            val payload = manager.readTodayData()
            val response = createApiService().syncHealthData("Bearer $token", payload)
            if (response.isSuccessful) {
                Timber.i("Health sync done: ${response.body()?.records_synced} records synced")
                Result.success()
            } else {
                Timber.w("Health sync failed: HTTP ${response.code()}")
                Result.retry()
            }
        } catch (e: Exception) {
            Timber.e(e, "Health sync failed")
            Result.retry()
        }
    }

    companion object {
        internal const val PERIODIC_WORK_NAME = "health_sync_periodic"
        internal const val IMMEDIATE_WORK_NAME = "health_sync_immediate"

        /**
         * The system property points a run at another server, such as one on this machine;
         * otherwise the build's API is used.
         */
        const val API_BASE_URL_PROPERTY = "dorledor.api_base_url"

        private fun createApiService(): HealthConnectApiService =
            Retrofit.Builder()
                .baseUrl(System.getProperty(API_BASE_URL_PROPERTY) ?: BuildConfig.API_BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(HealthConnectApiService::class.java)

        /** Schedules the hourly sync, keeping a schedule that already exists. */
        fun schedulePeriodicSync(context: Context) {
            val request = PeriodicWorkRequestBuilder<HealthSyncWorker>(1, TimeUnit.HOURS).build()
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(PERIODIC_WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
            Timber.d("Periodic health sync scheduled")
        }

        /** Runs one sync now, replacing one that is still waiting. */
        fun enqueueImmediate(context: Context) {
            val request = OneTimeWorkRequestBuilder<HealthSyncWorker>().build()
            WorkManager.getInstance(context)
                .enqueueUniqueWork(IMMEDIATE_WORK_NAME, ExistingWorkPolicy.REPLACE, request)
            Timber.d("Immediate health sync enqueued")
        }
    }
}
