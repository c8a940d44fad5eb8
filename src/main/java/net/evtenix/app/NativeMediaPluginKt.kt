@file:JvmName("NativeMediaPluginKt")

package net.evtenix.app

/** Video heuristic by file extension. */
private val videoExts = setOf("mp4", "mov", "m4v", "webm", "avi", "mkv", "3gp")

/**
 * The query is stripped first: "a/b.MP4?x=1" gives "mp4". A URL with no dot gives "".
 */
internal fun isVideo(url: String): Boolean =
    videoExts.contains(url.substringBefore('?').substringAfterLast('.', "").lowercase())
