/*
 * Drives MainActivity's WebViewClient and WebChromeClient by calling their callbacks directly, as
 * the engine would. Tests cover the bridge script injected when a page finishes, the load timeout
 * and its error overlay with Retry, and which load errors show that overlay. They also cover which
 * links stay in the WebView and which open in a Custom Tab, native alert and confirm dialogs, back
 * navigation, page permission requests and the Health Connect rationale activity. The overlay is
 * found by its android.R.id.text1 title and checked only after idling the main looper.
 */
package com.dorledor.app

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import com.dorledor.stubs.Phone
import com.dorledor.stubs.WebViewScriptStandIn
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowJsResult
import org.robolectric.shadows.ShadowLooper

class WebViewTest : AppTest() {
    private val appUrl = "https://central-web.example"
    private lateinit var activity: MainActivity
    private lateinit var webView: WebView
    /**
     * Getters, so each access reads the client the activity has installed at that moment.
     */
    private val client get() = shadowOf(webView).webViewClient
    private val chrome get() = shadowOf(webView).webChromeClient

    @Before
    fun launch() {
        activity = Phone.launch()
        webView = Phone.webView(activity)
    }

    /**
     * mainFrame decides whether a failure belongs to the page itself or to one of its
     * sub-resources.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private val networkError = object : WebResourceError() {
        override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    private fun overlayShown(): Boolean {
        ShadowLooper.idleMainLooper()
        // No text1 view at all means the overlay was never built, which also counts as not shown.
        val title = activity.findViewById<TextView>(android.R.id.text1) ?: return false
        return (title.parent as View).visibility == View.VISIBLE && title.text == "Couldn't load Central"
    }

    /**
     * Takes the next started activity off the queue, so each call consumes one launch; a launch
     * that is not ACTION_VIEW gives null.
     */
    private fun openedUrl(): String? = shadowOf(activity).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString

    @Test
    fun `a finished page gets the bridge script and cancels the load timeout`() {
        client.onPageStarted(webView, appUrl, null as Bitmap?)
        client.onPageFinished(webView, appUrl)
        // 16 seconds is past the 15-second timeout, so a missing overlay proves that
        // onPageFinished cancelled it.
        ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS)

        assertFalse(overlayShown())
        val injected = Phone.scripts(activity).single { "window.DorleDor =" in it }
        assertTrue("window.DorleDorBridge.setToken(token)" in injected)
    }

    @Test
    fun `the load timeout shows the overlay and Retry reloads the app root from scratch`() {
        webView.loadUrl("$appUrl/reminders")
        client.onPageStarted(webView, "$appUrl/reminders", null as Bitmap?)
        ShadowLooper.idleMainLooper(14, TimeUnit.SECONDS)
        assertFalse(overlayShown())
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // Hidden after 14 seconds and shown after 15, so the timeout counts from onPageStarted.
        assertTrue(overlayShown())

        val title = activity.findViewById<TextView>(android.R.id.text1)
        // Retry is the third child of the title's parent, so moving it in the overlay layout
        // breaks this cast.
        val retry = (title!!.parent as android.view.ViewGroup).getChildAt(2) as Button
        assertEquals("Retry", retry.text)
        retry.performClick()

        assertFalse(overlayShown())
        assertTrue(shadowOf(webView).wasClearHistoryCalled())
        // After clearing history, Retry loads the app root rather than the /reminders page that
        // timed out.
        assertEquals(appUrl, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun `main-frame failures show the overlay and sub-resource failures only log`() {
        client.onReceivedError(webView, request("$appUrl/app.js", mainFrame = false), networkError)
        client.onReceivedHttpError(webView, request("$appUrl/api", mainFrame = false), WebResourceResponse("text/html", "utf-8", 500, "Error", null, null))
        client.onReceivedHttpError(webView, request(appUrl), null)
        // A sub-resource network error, a sub-resource HTTP 500 and a main-frame HTTP error with a
        // null response all leave the overlay hidden. Only the network error writes the
        // mainFrame=false log.
        assertFalse(overlayShown())
        assertEquals(1, logged("onReceivedError mainFrame=false"))

        // A main-frame 404 does show the overlay.
        client.onReceivedHttpError(webView, request(appUrl), WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null))
        // The engine finishes a failed load with its own page; the overlay stays until a new load.
        client.onPageFinished(webView, appUrl)
        assertTrue(overlayShown())

        client.onPageStarted(webView, appUrl, null as Bitmap?)
        // A new page start hides the overlay again.
        assertFalse(overlayShown())
        client.onReceivedError(webView, request(appUrl), networkError)
        client.onPageFinished(webView, appUrl)
        // A main-frame network error shows the overlay as well.
        assertTrue(overlayShown())
    }

    @Test
    fun `app links stay in the WebView, others and popups open in a Custom Tab`() {
        // false lets the WebView load app URLs itself and starts no activity.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("$appUrl/settings")))
        assertNull(openedUrl())

        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://accounts.example/login")))
        val tab = shadowOf(activity).nextStartedActivity
        assertEquals("https://accounts.example/login", tab.dataString)
        // The session extra marks the intent as a Custom Tab.
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"))

        val transport = webView.WebViewTransport()
        // Returning true accepts the popup, and the activity hands a new WebView back through the
        // transport once the message is handled. That view's client opens its first URL outside
        // instead of loading it.
        assertTrue(chrome.onCreateWindow(webView, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport)))
        ShadowLooper.idleMainLooper()
        val ghost = transport.webView
        assertTrue(shadowOf(ghost).webViewClient.shouldOverrideUrlLoading(ghost, request("https://popup.example/pay")))
        assertEquals("https://popup.example/pay", openedUrl())

        // With no browser at all, the ACTION_VIEW fallback is tried and the failure only logged.
        shadowOf(app).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://accounts.example/help")))
        // Each line is logged once: the Custom Tab launch fails, the ACTION_VIEW fallback fails
        // too, and the URL is still reported as handled.
        assertEquals(1 to 1, logged("falling back to ACTION_VIEW") to logged("No browser found"))
    }

    @Test
    fun `alert and confirm answer the page from native dialogs, console messages are logged`() {
        val answers = mutableListOf<Boolean>()
        // The alert's OK confirms the JsResult, so its receiver gets true once the looper runs.
        assertTrue(chrome.onJsAlert(webView, appUrl, "Saved", JsResult { answers += it.result }))
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(true), answers)

        // Robolectric's JsResult records a cancel instead of answering the receiver.
        val confirm = JsResult { answers += it.result }
        assertTrue(chrome.onJsConfirm(webView, appUrl, "Delete?", confirm))
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(Shadow.extract<ShadowJsResult>(confirm).wasCancelled())

        assertTrue(chrome.onConsoleMessage(ConsoleMessage("boom", "app.js", 3, ConsoleMessage.MessageLevel.ERROR)))
        // Returning true marks the message as handled, and the log line carries the level in
        // brackets.
        assertEquals(1, logged("[ERROR] boom"))
    }

    @Test
    fun `back walks the page history, then closes the app`() {
        // The page answers 2 for history.length, so the first back press runs history.back in the
        // page and the activity stays open.
        WebViewScriptStandIn.answers["window.history.length"] = "2"
        // The engine's entries: the app root, then the page the user opened.
        listOf(appUrl, "$appUrl/reminders").forEach(shadowOf(webView)::pushEntryToHistory)
        activity.onBackPressedDispatcher.onBackPressed()
        ShadowLooper.idleMainLooper()
        assertTrue("window.history.back();" in Phone.scripts(activity))
        assertFalse(activity.isFinishing)

        // Back at the first entry, the entry left behind still counts in history.length.
        webView.goBack()
        activity.onBackPressedDispatcher.onBackPressed()
        ShadowLooper.idleMainLooper()
        // Finishing here shows that the decision at the first entry does not rest on the page's
        // history.length alone.
        assertTrue(activity.isFinishing)
    }

    /**
     * Records each grant or deny as text, so a test sees whether and how the request was answered.
     */
    private class PagePermission(private vararg val wanted: String) : PermissionRequest() {
        val answers = mutableListOf<String>()
        override fun getOrigin(): Uri = Uri.parse("https://central-web.example")
        override fun getResources() = arrayOf(*wanted)
        override fun grant(resources: Array<String>) { answers += "grant " + resources.joinToString() }
        override fun deny() { answers += "deny" }
    }

    @Test
    fun `page permission requests are granted, the microphone only after the OS grants it`() {
        val camera = PagePermission(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        chrome.onPermissionRequest(camera)
        // The camera is granted at once, with no OS request.
        assertEquals(listOf("grant ${PermissionRequest.RESOURCE_VIDEO_CAPTURE}"), camera.answers)

        // Health Connect's request at launch is answered first, as the user would.
        answerPermissions(activity, emptySet())
        val deniedMic = PagePermission(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        chrome.onPermissionRequest(deniedMic)
        ShadowLooper.idleMainLooper()
        // The microphone answer waits on the OS request. Nothing is answered until the user
        // refuses, and then the page gets deny.
        assertEquals(emptyList<String>(), deniedMic.answers)
        answerPermissions(activity, emptySet())
        assertEquals(listOf("deny"), deniedMic.answers)

        val mic = PagePermission(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        chrome.onPermissionRequest(mic)
        ShadowLooper.idleMainLooper()
        answerPermissions(activity, setOf(android.Manifest.permission.RECORD_AUDIO))
        // Granting RECORD_AUDIO grants the pending page request.
        assertEquals(listOf("grant ${PermissionRequest.RESOURCE_AUDIO_CAPTURE}"), mic.answers)

        val micAgain = PagePermission(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        chrome.onPermissionRequest(micAgain)
        // With the OS permission already held, a new request is granted without asking again.
        assertEquals(listOf("grant ${PermissionRequest.RESOURCE_AUDIO_CAPTURE}"), micAgain.answers)
    }

    @Test
    fun `Health Connect's rationale intents open the provider activity, which closes at once`() {
        for (intent in listOf(
            Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE"),
            Intent("android.intent.action.VIEW_PERMISSION_USAGE").addCategory("android.intent.category.HEALTH_PERMISSIONS")
        )) {
            val found = app.packageManager.queryIntentActivities(intent.setPackage(app.packageName), 0).single()
            // Each intent resolves to exactly one activity in this package. targetActivity ?: name
            // accepts either an alias pointing at HealthConnectProviderActivity or that activity
            // itself.
            assertEquals(HealthConnectProviderActivity::class.java.name, found.activityInfo.targetActivity ?: found.activityInfo.name)
        }
        val provider = Robolectric.buildActivity(HealthConnectProviderActivity::class.java).setup().get()
        // The activity finishes during setup itself and shows nothing.
        assertTrue(provider.isFinishing)
    }
}
