package com.dorledor.app

import android.app.Application
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.dorledor.stubs.Phone
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Each test starts on a fresh phone, with WorkManager running work as soon as it is enqueued. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun preparePhone() {
        Phone.prepare()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
    }

    protected fun bridge(activity: MainActivity) =
        shadowOf(Phone.webView(activity)).getJavascriptInterface("DorleDorBridge") as JsBridge

    protected fun logged(text: String) = ShadowLog.getLogs().count { text in it.msg }

    /** Waits for a one-time work's first run to end; the worker runs off the main thread. */
    protected fun awaitWork(name: String): WorkInfo {
        repeat(100) {
            val info = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().single()
            if (info.state.isFinished || info.runAttemptCount > 0) return info
            Thread.sleep(50)
        }
        error("$name did not run")
    }
}
