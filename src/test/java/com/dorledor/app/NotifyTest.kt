/*
 * Tests OneSignal click handling, the battery optimization prompt and the AndroidNotify bridge.
 * tap fills the extras that OneSignal's NotificationOpenedActivity reads, runs that activity and
 * waits for the click log. It then returns only the scripts the activity sent to the page after
 * the tap, so each test compares JavaScript strings.
 */
package com.dorledor.app

import android.content.Intent
import android.provider.Settings
import com.dorledor.stubs.Phone
import com.onesignal.OneSignal
import com.onesignal.notifications.activities.NotificationOpenedActivity
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

class NotifyTest : AppTest() {
    /**
     * The whole script expected after launch; assertions compare it as a list entry, not as a
     * substring.
     */
    private val batteryPrompt = "window.dispatchEvent(new CustomEvent('central:battery-opt-needed'));"

    private fun notifyBridge(activity: MainActivity) =
        shadowOf(Phone.webView(activity)).getJavascriptInterface("AndroidNotify") as MainActivity.AndroidNotifyBridge

    /** Taps a OneSignal notification as the system delivers it; returns the scripts it ran. */
    private fun tap(activity: MainActivity, data: JSONObject, actionId: String? = null): List<String> {
        // Both counts are taken before the tap, so the wait and the returned list see only what
        // this tap adds.
        val before = Phone.scripts(activity).size
        val clicks = logged("[onesignal] Notification clicked.")
        // The random id under custom gives each tap its own notification, and a carries the app's
        // data.
        val payload = JSONObject().put("alert", "Reminder")
            .put("custom", JSONObject().put("i", UUID.randomUUID().toString()).put("a", data))
        actionId?.let { payload.put("actionId", it) }
        val intent = Intent(app, NotificationOpenedActivity::class.java)
            .putExtra("onesignalData", payload.toString())
            .putExtra("androidNotificationId", 7)
        Robolectric.buildActivity(NotificationOpenedActivity::class.java, intent).setup()
        // OneSignal handles the tap on its own thread.
        repeat(100) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
            if (logged("[onesignal] Notification clicked.") > clicks) {
                // The listener posts its script to the main thread right after logging.
                Thread.sleep(100)
                ShadowLooper.idleMainLooper()
                return Phone.scripts(activity).drop(before)
            }
        }
        error("the click listener was not called")
    }

    @Test
    fun `reminder taps dispatch done, snooze or navigate to the reminder`() {
        val activity = Phone.launch()
        val reminder = JSONObject().put("type", "reminder").put("reminder_id", "r-1")

        // reminder_done sends done and reminder_snooze_15 sends snooze with 15 minutes. No action
        // id means a tap on the body, which navigates to /reminders with the id as focus.
        val done = tap(activity, reminder, "reminder_done").single()
        assertTrue(done, "id: \"r-1\", action: 'done'" in done && "central:reminder-action" in done)
        val snooze = tap(activity, reminder, "reminder_snooze_15").single()
        assertTrue(snooze, "id: \"r-1\", action: 'snooze', minutes: 15" in snooze)
        val body = tap(activity, reminder).single()
        assertTrue(body, "'/reminders?focus=' + encodeURIComponent(\"r-1\")" in body)
    }

    @Test
    fun `other notification types and reminders without an id do nothing`() {
        val activity = Phone.launch()
        // A type other than reminder, or a reminder without reminder_id, runs no script even when
        // an action id is given.
        assertEquals(emptyList<String>(), tap(activity, JSONObject().put("type", "news").put("reminder_id", "r-1")))
        assertEquals(emptyList<String>(), tap(activity, JSONObject().put("type", "reminder"), "reminder_done"))
    }

    @Test
    fun `the battery prompt reaches the page unless exempt or asked in the last 30 days`() {
        val activity = Phone.launch()
        // The prompt is posted with a delay, so five seconds of looper time pass before the
        // scripts are read.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        assertEquals(listOf(batteryPrompt), Phone.scripts(activity))

        // A shown request stores battery_opt_asked_at and opens the system screen for this
        // package. The next launch, well inside 30 days of that time, sends no prompt.
        assertEquals("shown", notifyBridge(activity).requestBatteryOptExemption())
        val request = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS to "package:com.dorledor.app", request.action to request.dataString)
        val askedRecently = Phone.launch()
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        assertEquals(emptyList<String>(), Phone.scripts(askedRecently))

        // Resetting the time to 0 lifts the 30-day block, so only the exemption set below holds
        // the next prompt back.
        app.getEncryptedSharedPreferences().edit().putLong("battery_opt_asked_at", 0L).commit()
        shadowOf(app.getSystemService(android.os.PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        val exempt = Phone.launch()
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        assertEquals(emptyList<String>(), Phone.scripts(exempt))
    }

    @Test
    fun `the notify bridge links the OneSignal user and opens system settings`() {
        val activity = Phone.launch()
        val bridge = notifyBridge(activity)
        bridge.setExternalUserId("user-42")
        assertEquals("user-42", OneSignal.User.externalId)
        bridge.logout()
        // After logout the external id reads as empty, not null.
        assertEquals("", OneSignal.User.externalId)

        assertEquals("shown", bridge.openNotificationSettings())
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        assertEquals(app.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))

        // A phone with no settings screen for these intents.
        shadowOf(app).checkActivities(true)
        // With checkActivities on, startActivity throws when nothing resolves the intent, so both
        // calls answer failed. The failed battery request also leaves battery_opt_asked_at at 0.
        assertEquals("failed", bridge.openNotificationSettings())
        assertEquals("failed", bridge.requestBatteryOptExemption())
        assertEquals(0L, app.getEncryptedSharedPreferences().getLong("battery_opt_asked_at", 0L))
    }
}
