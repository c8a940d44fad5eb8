package net.evtenix.app

import android.os.Bundle
import android.webkit.WebView
import com.getcapacitor.BridgeActivity
import com.getcapacitor.WebViewListener

class MainActivity : BridgeActivity() {
    /**
     * The script's result is ignored.
     */
    private fun nudgeWeb() = bridge.webView.evaluateJavascript("window.dispatchEvent(new Event('scroll'))", null)

    override fun onCreate(savedInstanceState: Bundle?) {
        // DiskMedia.file returns null until init, so this runs before anything else.
        DiskMedia.init(this)
        // Capacitor plugins must be registered before super.onCreate, which builds the bridge.
        registerPlugin(NativeTabsPlugin::class.java)
        registerPlugin(NativeTopBarPlugin::class.java)
        registerPlugin(NativeMenuPlugin::class.java)
        registerPlugin(NativeTaskListPlugin::class.java)
        registerPlugin(NativeDetailPlugin::class.java)
        registerPlugin(NativeMediaPlugin::class.java)
        registerPlugin(NativeChatPlugin::class.java)
        registerPlugin(PdfPlugin::class.java)
        registerPlugin(NativeProjectHeaderPlugin::class.java)
        registerPlugin(NativeUIPlugin::class.java)
        registerPlugin(KeepAwakePlugin::class.java)
        super.onCreate(savedInstanceState)
        // Runs after super.onCreate.
        NativeHost.chrome(this, true, Pal.bg(true))
        // A new page load clears the native overlays of the previous page.
        bridge.addWebViewListener(object : WebViewListener() {
            override fun onPageStarted(webView: WebView) { NativeHost.clear(bridge) }
            // After the page loads, dispatch a few delayed `scroll` events so the page re-reads its layout.
            override fun onPageLoaded(webView: WebView) {
                // Delays in milliseconds, so three events fire: at 0.4 s, 1.2 s and 2.5 s after
                // load.
                for (d in longArrayOf(400, 1200, 2500))
                    webView.postDelayed({ nudgeWeb() }, d)
            }
        })
        // On an inset change, dispatch a `scroll` event after a short settle.
        NativeHost.insetListeners.add { bridge.webView.postDelayed({ nudgeWeb() }, 150) }
    }
}
