// Stand-in for the app's web page (its JavaScript does not run under Robolectric): it boots
// MainActivity with the real Capacitor bridge, posts plugin calls through Capacitor's own
// `androidBridge` message path as the page's JavaScript does, listens to events, and acts as a
// user on the shown views (tap, long tap, typing, back, answering Android's permission dialog).
// Every reply and event, and each activity the app starts, becomes one JSON line, as the README's
// start command prints them.
package net.evtenix.stubs

import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.getcapacitor.Bridge
import com.getcapacitor.MessageHandler
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginResult
import net.evtenix.app.MainActivity
import net.evtenix.app.NativeHost
import net.evtenix.app.TextScale
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class WebPage(private val print: (JSONObject) -> Unit = {}) {
    val activity: MainActivity
    val bridge: Bridge
    /** Every reply and event so far, in order. */
    val lines = CopyOnWriteArrayList<JSONObject>()
    private val names = HashMap<String, String>()
    private var next = 0
    private var answered: Any? = null
    private val replyReference = Regex("""\$[A-Za-z]\w*\.\w+\.\w+""")

    init {
        // The WebView package that Capacitor asks for at start; Robolectric has none by default.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"; versionName = "130.0.6723.58"
        })
        // Each page is a new app process, but Robolectric keeps one JVM: process-wide state of an
        // earlier app (FileProvider's folders of its data dir, the app's own objects) starts anew.
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache")
            .apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        NativeHost.insetListeners.clear()
        NativeHost.tabsView = null
        NativeHost.tabBarDp = 0f
        TextScale.apply(1f)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        bridge = activity.bridge
        // Replies and events reach the page through the bridge's message handler.
        val handler = object : MessageHandler(bridge, bridge.webView, null) {
            override fun sendResponseMessage(call: PluginCall, success: PluginResult?, error: PluginResult?) {
                val name = synchronized(names) { names[call.callbackId] }
                if (name != null) {
                    val line = if (name.startsWith("event:")) JSONObject().put("event", name.substring(6)).put("data", json(success))
                    else JSONObject().put("reply", name).put("ok", error == null).apply {
                        if (error == null) put("data", json(success)) else put("error", json(error).optString("message"))
                    }
                    lines += line
                    print(line)
                }
                if (!call.isKeptAlive) call.release(bridge)
            }
        }
        Bridge::class.java.getDeclaredField("msgHandler").apply { isAccessible = true }.set(bridge, handler)
        settle()
    }

    /** The replies to calls of "Plugin.method" so far. */
    fun replies(name: String) = lines.filter { it.optString("reply") == name }

    /** The "Plugin.event" events so far, their data. */
    fun events(name: String) = lines.filter { it.optString("event") == name }.map { it.getJSONObject("data") }

    private fun json(r: PluginResult?) = if (r == null) JSONObject() else JSONObject(r.toString())

    private fun post(what: String, plugin: String, method: String, options: JSONObject) {
        val id = "cb${next++}"
        synchronized(names) { names[id] = what }
        val msg = JSONObject().put("type", "message").put("callbackId", id)
            .put("pluginId", plugin).put("methodName", method).put("options", options)
        (shadowOf(bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler).postMessage(msg.toString())
        settle()
    }

    /** Calls "Plugin.method" with [options]. */
    fun call(name: String, options: JSONObject = JSONObject()) =
        post(name, name.substringBefore('.'), name.substringAfter('.'), options)

    /** Listens to "Plugin.event". */
    fun listen(name: String) =
        post("event:$name", name.substringBefore('.'), "addListener", JSONObject().put("eventName", name.substringAfter('.')))

    /** Lets the plugin thread and the UI thread run what they have queued, then draws a frame. */
    fun settle() {
        repeat(3) {
            val done = CountDownLatch(1)
            bridge.execute { done.countDown() }
            done.await(10, TimeUnit.SECONDS)
            shadowOf(Looper.getMainLooper()).idle()
        }
        render()
        while (true) started(shadowOf(activity).nextStartedActivity ?: break)
    }

    /** An activity the app starts (Robolectric shows none) becomes a line; a chooser names what it sends. */
    private fun started(intent: Intent) {
        val line = JSONObject().put("started", intent.action ?: intent.component?.className)
        intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)?.let { send ->
            @Suppress("DEPRECATION") val stream = send.extras?.get(Intent.EXTRA_STREAM)
            line.put("send", JSONObject().put("type", send.type)
                .put("stream", if (stream is List<*>) JSONArray(stream.map { it.toString() }) else stream?.toString()))
        }
        lines += line
        print(line)
    }

    /** Robolectric lays views out but never draws them: draw each window once, as a frame would. */
    private fun render() {
        for (w in windows()) if (w.width > 0 && w.height > 0)
            w.draw(Canvas(Bitmap.createBitmap(w.width, w.height, Bitmap.Config.ARGB_8888)))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Lets [ms] pass on the UI clock. */
    fun pass(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        settle()
    }

    /** Settles until [done] holds, for work on other threads (downloads, decoding); false after [ms]. */
    fun until(ms: Long = 10000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (!done()) {
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(20)
            settle()
        }
        return true
    }

    private fun dialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

    /** The windows on screen, front first: open dialogs, then the activity. */
    fun windows(): List<View> = dialogs().reversed().mapNotNull { it.window?.decorView } + activity.window.decorView

    /** The front-most shown view under [root] that [match] accepts. */
    fun find(root: View, match: (View) -> Boolean): View? {
        if (!root.isShown) return null
        if (match(root)) return root
        if (root is ViewGroup) for (i in root.childCount - 1 downTo 0) find(root.getChildAt(i), match)?.let { return it }
        return null
    }

    /**
     * The shown view whose text or content description is [text], or the image view showing the
     * drawable of that resource name, in the front window that has one.
     */
    fun view(text: String): View? = windows().firstNotNullOfOrNull { w ->
        find(w) { (it as? TextView)?.text?.toString() == text || it.contentDescription?.toString() == text ||
            (it is ImageView && ReflectionHelpers.getField<Int>(it, "mResource").let { r ->
                r != 0 && activity.resources.getResourceEntryName(r) == text }) }
    }

    /** Clicks (or long-clicks) the shown view, or the open popup menu's entry, named [text]. */
    fun tap(text: String, long: Boolean = false) {
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        if (!long && popup != null && shadowOf(popup).isShowing) {
            val menu = popup.menu
            (0 until menu.size()).map { menu.getItem(it) }.firstOrNull { it.title?.toString() == text }?.let {
                shadowOf(popup).onMenuItemClickListener?.onMenuItemClick(it)
                popup.dismiss()
                settle()
                return
            }
        }
        var v: View? = view(text) ?: throw AssertionError("no view shows \"$text\"")
        while (v != null && !(if (long) v.isLongClickable else v.isClickable)) v = v.parent as? View
        if (v == null) throw AssertionError("\"$text\" is not clickable")
        if (long) v.performLongClick() else v.performClick()
        settle()
    }

    /** Types [text] into the field whose hint or current text is [into]. */
    fun type(text: String, into: String) {
        val field = windows().firstNotNullOfOrNull { w ->
            find(w) { it is EditText && (it.hint?.toString() == into || it.text.toString() == into) }
        } as? EditText ?: throw AssertionError("no field \"$into\"")
        field.requestFocus()
        field.setText(text)
        settle()
    }

    /** Answers the open permission request as the user would in Android's dialog. */
    fun permission(allow: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        if (request == null || request === answered) throw AssertionError("no permission request is open")
        answered = request
        val perms = request.requestedPermissions
        if (allow) shadowOf(activity.application).grantPermissions(*perms)
        activity.onRequestPermissionsResult(request.requestCode, perms,
            IntArray(perms.size) { if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED })
        settle()
    }

    /**
     * A string option "$Plugin.method.key" takes that key of the latest successful reply to Plugin.method;
     * any other string, such as a price "$96", passes unchanged.
     */
    private fun resolve(v: Any?): Any? = when (v) {
        is JSONObject -> JSONObject().also { o -> v.keys().forEach { o.put(it, resolve(v.get(it))) } }
        is JSONArray -> JSONArray().also { a -> for (i in 0 until v.length()) a.put(resolve(v.get(i))) }
        is String -> if (!replyReference.matches(v)) v else {
            val name = v.substring(1).substringBeforeLast('.')
            val key = v.substringAfterLast('.')
            lines.lastOrNull { it.optString("reply") == name && it.optBoolean("ok") }?.getJSONObject("data")?.opt(key)
                ?: throw AssertionError("no reply to $name gave \"$key\"")
        }
        else -> v
    }

    /** Presses the system back in the front window. */
    fun back() {
        val d = dialogs().lastOrNull()
        @Suppress("DEPRECATION")
        if (d != null) d.onBackPressed() else activity.onBackPressedDispatcher.onBackPressed()
        settle()
    }

    /** Saves the front window as a PNG; false where Robolectric's native graphics are not loaded. */
    fun screen(path: String): Boolean {
        if (System.getProperty("robolectric.graphicsMode") != "NATIVE") return false
        val root = windows().first()
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        File(path).absoluteFile.parentFile?.mkdirs()
        FileOutputStream(path).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return true
    }

    /** Runs one line of the start's file format. */
    fun run(line: JSONObject) {
        when {
            line.has("call") -> call(line.getString("call"), resolve(line.optJSONObject("options") ?: JSONObject()) as JSONObject)
            line.has("listen") -> listen(line.getString("listen"))
            line.has("tap") -> tap(line.getString("tap"))
            line.has("longTap") -> tap(line.getString("longTap"), long = true)
            line.has("type") -> type(line.getString("type"), line.getString("into"))
            line.has("back") -> back()
            line.has("permission") -> permission(line.getString("permission") == "allow")
            // Time passes for the app's other threads too (downloads, decoding, the camera's shots).
            line.has("wait") -> line.getLong("wait").let { until(it) { false }; pass(it) }
            line.has("screen") -> {
                val saved = screen(line.getString("screen"))
                print(JSONObject().put("screen", line.getString("screen")).put("saved", saved)
                    .apply { if (!saved) put("why", "Robolectric's native graphics are not loaded on this machine") })
            }
        }
    }
}
