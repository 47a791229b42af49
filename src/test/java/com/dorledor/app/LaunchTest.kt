package com.dorledor.app

import android.app.NotificationManager
import androidx.work.WorkManager
import com.dorledor.stubs.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LaunchTest : AppTest() {
    @Test
    fun `launch loads the web app with its bridges, channel, sync schedule and permission request`() {
        val activity = Phone.launch()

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
        assertEquals(
            HealthConnectManager(app).getRequiredPermissions(),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toSet()
        )
    }
}
