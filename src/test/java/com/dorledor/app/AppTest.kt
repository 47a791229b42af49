/*
 * Base for the Robolectric tests. Before each test it resets the phone through Phone.prepare and
 * installs a test WorkManager with a SynchronousExecutor, so work the app enqueues starts at once
 * inside the test. Subclasses get helpers that fetch the JsBridge from a launched activity's
 * WebView, answer its pending permission request, count log lines and poll a unique work until its
 * first run ends.
 */
package com.dorledor.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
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
        // Installed for every test, so WorkManager.getInstance in the app's code and in the tests
        // both return this test instance.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
    }

    protected fun bridge(activity: MainActivity) =
        shadowOf(Phone.webView(activity)).getJavascriptInterface("DorleDorBridge") as JsBridge

    /** Answers the app's last permission request as the system's permission screen does. */
    protected fun answerPermissions(activity: MainActivity, granted: Set<String>) {
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        val names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        shadowOf(app).grantPermissions(*granted.toTypedArray())
        // There is one result per requested name, in the same order. Any name not in granted is
        // denied, so granting the required set minus one permission yields exactly one
        // PERMISSION_DENIED.
        val results = names.map { if (it in granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        val answer = Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results.toIntArray())
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer)
        Phone.settle()
    }

    protected fun logged(text: String) = ShadowLog.getLogs().count { text in it.msg }

    /** Waits for a one-time work's first run to end; the worker runs off the main thread. */
    protected fun awaitWork(name: String): WorkInfo {
        // Polls up to 100 times, 50 ms apart, so about 5 seconds in all. A work that asked for a
        // retry goes back to ENQUEUED with runAttemptCount 1, so that state also counts as its
        // first run having ended.
        repeat(100) {
            val info = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().single()
            if (info.state.isFinished || info.state == WorkInfo.State.ENQUEUED && info.runAttemptCount > 0) return info
            Thread.sleep(50)
        }
        error("$name did not run")
    }
}
