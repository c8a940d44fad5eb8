/*
 * Exposes two JS calls, a media viewer and a camera capture. `open` turns a URL list into a
 * `MediaViewer`, sends each delete request to JS as a `mediaDelete` event, and resolves when the
 * viewer invokes its final callback. `capture` first makes sure the camera permission is granted,
 * then runs `CameraDialog` and returns its shots as Base64 strings. `isVideo` classifies a URL by
 * its extension alone.
 */
package net.evtenix.app

import android.Manifest
import android.util.Base64
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback

@CapacitorPlugin(name = "NativeMedia", permissions = [Permission(strings = [Manifest.permission.CAMERA], alias = "camera")])
class NativeMediaPlugin : Plugin() {

    @PluginMethod
    fun open(call: PluginCall) {
        // A missing or empty list resolves with no result and shows nothing.
        val arr = call.getArray("urls") ?: run { call.resolve(); return }
        // Required before `coerceIn`, because with zero URLs the upper bound would be -1 and
        // `coerceIn(0, -1)` throws.
        if (arr.length() == 0) { call.resolve(); return }
        val urls = (0 until arr.length()).map { arr.getString(it) }
        // Clamps the start index, so with 3 URLs an index of 7 becomes 2 and -1 becomes 0.
        val index = (call.getInt("index", 0) ?: 0).coerceIn(0, urls.size - 1)
        val labels = call.getObject("labels") ?: JSObject()

        activity.runOnUiThread {
            // `mediaDelete` can fire several times before the final callback resolves the call.
            MediaViewer(
                activity,
                urls,
                index,
                call.getBoolean("canDelete", false) == true,
                labels,
                { i -> notifyListeners("mediaDelete", JSObject().put("index", i)) },
                { call.resolve() },
            ).show()
        }
    }

    /** Takes photos with CameraDialog; resolves { photos: [{ name, data }] }, data the JPEG in Base64. */
    @PluginMethod
    fun capture(call: PluginCall) {
        // When permission is not yet granted, Capacitor invokes `cameraPermission` by that name
        // after the user answers.
        if (getPermissionState("camera") == PermissionState.GRANTED) openCamera(call)
        else requestPermissionForAlias("camera", call, "cameraPermission")
    }

    @PermissionCallback
    private fun cameraPermission(call: PluginCall) {
        if (getPermissionState("camera") == PermissionState.GRANTED) openCamera(call)
        else call.reject("camera permission denied")
    }

    private fun openCamera(call: PluginCall) {
        val labels = call.getObject("labels") ?: JSObject()
        val dark = call.getBoolean("dark", NativeHost.dark) == true
        val max = call.getInt("max", 0) ?: 0
        activity.runOnUiThread {
            CameraDialog(
                activity,
                dark,
                labels.optString("done", "Done"),
                labels.optString("discardTitle", "Discard photos?"),
                labels.optString("discard", "Discard"),
                labels.optString("keep", "Keep"),
                max,
            ) { shots ->
                val photos = JSArray()
                for ((name, bytes) in shots)
                    // `NO_WRAP` keeps each image's Base64 text on one line without newlines.
                    photos.put(JSObject().put("name", name).put("data", Base64.encodeToString(bytes, Base64.NO_WRAP)))
                call.resolve(JSObject().put("photos", photos))
            }.show()
        }
    }
}

/** Video heuristic by file extension. */
private val videoExts = setOf("mp4", "mov", "m4v", "webm", "avi", "mkv", "3gp")

/**
 * Example: "a/clip.MP4?t=1" loses the query to give "a/clip.MP4", the part after the last dot is
 * "MP4", and lowercasing gives "mp4", so the result is true; a URL whose last segment has no dot
 * yields an empty extension and false.
 */
internal fun isVideo(url: String): Boolean =
    videoExts.contains(url.substringBefore('?').substringAfterLast('.', "").lowercase())
