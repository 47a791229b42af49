/*
 * Launches MainActivity once and checks what the launch sets up. That covers the absent action
 * bar, the encrypted preferences file dorledor_secure and the OneSignal notification permission
 * result. It also covers the WebView's start URL, its three JavaScript interfaces and user agent
 * suffix, the reminders notification channel, one periodic sync work, and a permission request for
 * exactly the Health Connect required set.
 */
package com.dorledor.app

import android.app.NotificationManager
import androidx.work.WorkManager
import com.dorledor.stubs.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LaunchTest : AppTest() {
    @Test
    fun `launch sets up theme, preferences, OneSignal, the web app with its bridges, the sync and the permission request`() {
        val activity = Phone.launch()

        assertNull(activity.supportActionBar)
        // A keyset entry inside dorledor_secure shows the encrypted preferences were created at
        // launch, before any bridge call wrote to them.
        assertTrue(app.getSharedPreferences("dorledor_secure", 0).all.keys.any { "keyset" in it })
        assertEquals(1, logged("[onesignal] Notification permission request result: true"))
        val webView = Phone.webView(activity)
        assertEquals("https://central-web.example", shadowOf(webView).lastLoadedUrl)
        for (name in listOf("DorleDorBridge", "AndroidNotify", "AndroidVoice")) {
            assertNotNull(name, shadowOf(webView).getJavascriptInterface(name))
        }
        assertTrue(webView.settings.userAgentString.endsWith(" DorleDorApp/1.0"))
        assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("central_reminders"))
        val periodic = WorkManager.getInstance(app)
            .getWorkInfosForUniqueWork(HealthSyncWorker.PERIODIC_WORK_NAME).get()
        assertEquals(1, periodic.size)
        // Compared as sets, so the order of the requested permissions does not matter.
        assertEquals(
            HealthConnectManager(app).getRequiredPermissions(),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toSet()
        )
    }
}
