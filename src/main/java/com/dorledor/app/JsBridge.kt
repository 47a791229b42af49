package com.dorledor.app

import android.content.Context
import android.os.Build
import android.webkit.JavascriptInterface
import kotlinx.coroutines.runBlocking
import timber.log.Timber

/**
 * Exposed to the web app as `window.DorleDorBridge`. The page hands over its login token here, and
 * HealthSyncWorker sends that token with each sync.
 *
 * JavaScript calls these on the WebView's bridge thread, not the main thread, and can only take
 * strings back, which is why the yes/no answers are "true" or "false".
 */
class JsBridge(private val context: Context) {

    // Opened on the page's first call: MainActivity has already opened the same file at launch.
    private val preferences by lazy { context.getEncryptedSharedPreferences() }
    private val healthConnectManager = HealthConnectManager(context)

    @JavascriptInterface
    fun setToken(token: String) {
        // commit, not apply: a sync started right after must already read the new token.
        preferences.edit().putString(KEY_TOKEN, token).commit()
        Timber.d("Token stored (${token.length} chars)")
    }

    @JavascriptInterface
    fun getToken(): String? = preferences.getString(KEY_TOKEN, null)

    @JavascriptInterface
    fun hasToken(): String = (!getToken().isNullOrEmpty()).toString()

    // The same name that each sync payload carries as device_name.
    @JavascriptInterface
    fun getDeviceName(): String = Build.MODEL

    @JavascriptInterface
    fun isHealthConnectAvailable(): String = runBlocking { healthConnectManager.isAvailable() }.toString()

    @JavascriptInterface
    fun requestHealthConnectPermissions() {
        Timber.d("Health Connect permissions requested by the web app")
        (context as? MainActivity)?.reRequestHealthConnectPermissions()
    }

    @JavascriptInterface
    fun triggerSync() {
        Timber.d("Sync requested by the web app")
        HealthSyncWorker.enqueueImmediate(context)
    }

    companion object {
        /** Preference key of the web app's token, in the encrypted preferences. */
        const val KEY_TOKEN = "auth_token"
    }
}
