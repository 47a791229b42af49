// Stand-in for the WebView's script engine, which Robolectric's WebView lacks: it keeps every script
// the app evaluates and answers a script's callback with the value a run gives for it, as the page
// would. It interprets no JavaScript.
package com.dorledor.stubs

import android.os.Handler
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class WebViewScriptStandIn : ShadowWebView() {
    val evaluatedScripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        evaluatedScripts += script
        val answer = answers[script] ?: return
        // The engine answers later, on the main thread.
        Handler(Looper.getMainLooper()).post { callback?.onReceiveValue(answer) }
    }

    companion object {
        /** The page's answers, by script, in the JSON form evaluateJavascript hands back. */
        val answers = mutableMapOf<String, String>()

        /** Phone.prepare() calls this, as each run starts on a fresh phone. */
        fun clear() = answers.clear()
    }
}
