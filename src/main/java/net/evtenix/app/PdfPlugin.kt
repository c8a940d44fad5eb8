/*
 * Gives the web layer two Capacitor calls. fromHtml loads the given HTML into an off-screen
 * WebView on the UI thread, waits for the page to finish, prints it to a PDF under the app cache
 * and resolves with that file's URI. preview takes such a URI and opens the file in PdfViewer,
 * resolving only when the viewer is closed.
 */
package net.evtenix.app

import android.net.Uri
import android.print.PdfPrintHelper
import android.webkit.WebView
import android.webkit.WebViewClient
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.File

/** Renders HTML to a local PDF file and previews PDF files natively. */
@CapacitorPlugin(name = "Pdf")
class PdfPlugin : Plugin() {

    @PluginMethod
    fun fromHtml(call: PluginCall) {
        val html = call.getString("html") ?: return call.reject("html is required")
        // Characters not allowed in file names become underscores, e.g. "a/b:c.pdf" becomes
        // "a_b_c.pdf"; the same name, minus ".pdf", is used as the print job name.
        val filename = (call.getString("filename") ?: "report.pdf")
            .replace(Regex("""[\\/:*?"<>|]"""), "_")

        activity.runOnUiThread {
            val wv = WebView(activity).apply {
                settings.javaScriptEnabled = false
                // The WebView is never attached to a window, so it is laid out by hand at screen
                // size to give the page a size to render against.
                layout(0, 0, activity.resources.displayMetrics.widthPixels, activity.resources.displayMetrics.heightPixels)
            }
            wv.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String?) {
                    val dir = File(activity.cacheDir, "evtenix_pdf").apply { mkdirs() }
                    val outFile = File(dir, filename)
                    val adapter = view.createPrintDocumentAdapter(filename.removeSuffix(".pdf"))
                    PdfPrintHelper.write(adapter, outFile) { ok ->
                        activity.runOnUiThread {
                            // The WebView is destroyed before the call settles, whether printing
                            // succeeded or not.
                            wv.destroy()
                            if (ok) call.resolve(JSObject().put("uri", Uri.fromFile(outFile).toString()))
                            else call.reject("pdf failed")
                        }
                    }
                }
            }
            // With a null base URL, relative links in the HTML have nothing to resolve against.
            wv.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
        }
    }

    @PluginMethod
    fun preview(call: PluginCall) {
        val uri = call.getString("uri") ?: return call.reject("uri is required")
        // A URI with no path yields an empty path, which then fails the exists check below.
        val file = File(Uri.parse(uri).path ?: "")
        if (!file.exists()) return call.reject("file not found")
        activity.runOnUiThread {
            // Success is deferred to the viewer's close callback, so the call stays pending while
            // the preview is open; an error thrown while showing (such as an unreadable PDF)
            // rejects it.
            try { PdfViewer(activity, file) { call.resolve() }.show() } catch (e: Exception) { call.reject("pdf failed", e) }
        }
    }
}
