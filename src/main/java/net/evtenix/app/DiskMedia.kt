package net.evtenix.app

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.security.MessageDigest

// On-disk media cache under the app-private files dir, keyed by the SHA-256 of the URL.
object DiskMedia {
    private var dir: File? = null

    fun init(ctx: Context) {
        dir = File(ctx.applicationContext.filesDir, "media").apply { mkdirs() }
    }

    /**
     * Always 64 hex characters, so any URL maps to a fixed-length, filename-safe name.
     */
    private fun key(url: String): String =
        MessageDigest.getInstance("SHA-256").digest(url.toByteArray())
            .joinToString("") { "%02x".format(it) }

    /**
     * The "http" prefix also matches https.
     */
    private fun saved(url: String): File? =
        dir?.takeIf { url.startsWith("http") }?.let { File(it, key(url)) }

    // A cached file, downloaded and cached on a miss. Null for non-http URLs, before init, or when
    // the rename fails. Downloads go to a ".part" file that is renamed into place; a hit refreshes
    // the file's mtime.
    fun file(url: String): File? {
        val f = saved(url) ?: return null
        // A zero-length file counts as a miss and is downloaded again.
        if (f.exists() && f.length() > 0) { f.setLastModified(System.currentTimeMillis()); return f }
        // The partial download never sits under the final name, so an interrupted copy is never
        // served.
        val part = File(f.parentFile, f.name + ".part")
        // On any failure the part file is deleted and the exception goes to the caller.
        return try {
            URL(url).openStream().use { inp ->
                FileOutputStream(part).use { out -> inp.copyTo(out) }
            }
            // A failed rename gives null, so bytes() downloads the URL again without caching it.
            if (part.renameTo(f)) f else null
        } catch (e: Exception) { part.delete(); throw e }
    }

    // Bytes for a URL, from the disk cache when possible, else streamed directly.
    fun bytes(url: String): ByteArray = file(url)?.readBytes() ?: URL(url).openStream().use { it.readBytes() }
}
