// Stand-in for the phone, with Robolectric as the Android host: prepare() gives the app what a phone
// has and Robolectric lacks, and StartApp launches MainActivity as the launcher would, printing the
// app's log (OneSignal's verbose lines left out). `mvn -q test -Dtest=StartApp` runs it.
package com.dorledor.stubs

import android.view.ViewGroup
import android.webkit.WebView
import androidx.startup.InitializationProvider
import com.dorledor.app.MainActivity
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import timber.log.Timber

object Phone {
    fun prepare() {
        // A new process has no Timber trees yet; MainActivity plants one.
        Timber.uprootAll()
        AndroidKeyStoreStandIn.install()
        HealthConnectStandIn.install()
        WebViewScriptStandIn.clear()
        MicrophoneStandIn.clear()
    }

    /** What the phone does at process start and Robolectric doesn't: run the startup provider. */
    fun runStartupProvider() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.dorledor.app.androidx-startup")
    }

    /** Launches MainActivity as the launcher does, and lets its start-up work finish. */
    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { settle() }

    /** Lets the checks that MainActivity starts on background threads finish, then idles the UI. */
    fun settle() {
        repeat(5) {
            Thread.sleep(100)
            ShadowLooper.idleMainLooper()
        }
    }

    fun webView(activity: MainActivity): WebView =
        (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as WebView

    fun scripts(activity: MainActivity): List<String> =
        Shadow.extract<WebViewScriptStandIn>(webView(activity)).evaluatedScripts
}

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        Phone.prepare()
        Phone.runStartupProvider()
        val activity = Phone.launch()
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)

        val webView = shadowOf(Phone.webView(activity))
        // The app's log; OneSignal's own verbose lines are left out.
        for (log in ShadowLog.getLogs().filter { it.tag != "OneSignal" }) {
            println("${"VDIWEA"[log.type - 2]}/${log.tag}: ${log.msg}" + (log.throwable?.let { " ($it)" } ?: ""))
        }
        println()
        println("== DorleDor launched under Robolectric")
        println("   WebView loaded: ${webView.lastLoadedUrl}")
        println("   user agent: ${Phone.webView(activity).settings.userAgentString}")
        for (name in listOf("DorleDorBridge", "AndroidNotify", "AndroidVoice")) {
            println("   bridge window.$name: ${webView.getJavascriptInterface(name)?.javaClass?.name}")
        }
        println("   Health Connect permissions requested: ${shadowOf(activity).lastRequestedPermission?.requestedPermissions?.toList()}")
        for (script in Phone.scripts(activity)) {
            println("   script run in the page: ${script.replace(Regex("\\s+"), " ").take(100)}")
        }
    }
}
