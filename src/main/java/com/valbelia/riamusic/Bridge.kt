/*
 * Gives a WebView page native functions through one process-wide object whose JavascriptInterface
 * methods each return a JSON string. They cover app info, media permissions, MediaStore scanning,
 * file picking, a file area under filesDir/data and saving recordings to Downloads. attach must
 * register MainActivity and its WebView first; until then most calls return a fallback JSON such
 * as granted:false or mode unavailable. Slow work is split in two halves. Permission requests and
 * pickers start on the UI thread and return at once; results come back later, either as an event
 * through notifyPermissionResult or as pendingPickResultJson, which the page reads with
 * takePendingPickResult.
 */
package com.valbelia.riamusic

import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.io.File
import java.lang.ref.WeakReference
import org.json.JSONArray
import org.json.JSONObject

/**
 * Native capability bridge exposed to the WebView. Every [JavascriptInterface]
 * method returns a JSON string; permission results are delivered back by
 * evaluating a JS event dispatch.
 *
 * Media scanning goes through MediaStore and only runs once the matching
 * runtime permission is granted.
 */
object Bridge {
    /**
     * Weak references keep this process-wide object from holding the activity and WebView alive;
     * once they are collected, activity() and webView() return null and callers take their
     * fallback branches.
     */
    private var activityRef: WeakReference<MainActivity>? = null
    private var webViewRef: WeakReference<WebView>? = null

    // Last picker result + which permission the JS is currently waiting on.
    var pendingPickResultJson: String = "null"
    /**
     * Nothing in this object sets this value; it is only cleared, in notifyPermissionResult.
     */
    var pendingPermissionKind: String? = null

    /**
     * Calling this again replaces both references with the new pair.
     */
    fun attach(activity: MainActivity, webView: WebView) {
        activityRef = WeakReference(activity)
        webViewRef = WeakReference(webView)
    }

    private fun activity(): MainActivity? = activityRef?.get()
    private fun webView(): WebView? = webViewRef?.get()

    // Dispatches a 'ria-permission-result' event to the page.
    fun notifyPermissionResult(kind: String, granted: Boolean) {
        // Single-shot resolution: the pending kind is consumed once.
        pendingPermissionKind = null
        // org.json escapes kind, so the detail text can be embedded straight into the script as a
        // JS object literal; e.g. kind audio and granted true give
        // {"kind":"audio","granted":true}.
        val detail = JSONObject().put("kind", kind).put("granted", granted).toString()
        val js = "window.dispatchEvent(new CustomEvent('ria-permission-result',{detail:$detail}));"
        // evaluateJavascript must run on the WebView's thread, so the call is posted. The WebView
        // is looked up again inside the runnable, and if it is gone by then the event is dropped
        // without notice.
        webView()?.post { webView()?.evaluateJavascript(js, null) }
    }

    @JavascriptInterface
    fun platform(): String = "android"

    // Installed version code as a string; "1.0.0" when it can't be read.
    @JavascriptInterface
    fun appVersion(): String {
        // Without an attached activity the fallback string is returned instead of a version code.
        val a = activity() ?: return "1.0.0"
        return try {
            val pi = a.packageManager.getPackageInfo(a.packageName, 0)
            // longVersionCode exists from API 28, and older releases only have the int
            // versionCode; either way the result is a number such as "12", not a dotted version
            // name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pi.longVersionCode.toString()
            } else {
                @Suppress("DEPRECATION")
                pi.versionCode.toString()
            }
        } catch (e: Exception) {
            "1.0.0"
        }
    }

    // Advertises what this native shell can do.
    @JavascriptInterface
    fun capabilities(): String = JSONObject()
        .put("native", true)
        .put("platform", "android")
        .put("scanMedia", true)
        .put("pickAudio", true)
        .put("pickVideo", true)
        .put("pickFolder", true)
        .put("persistUri", true)
        // Files stored on the device under filesDir.
        .put("userData", true)
        .toString()

    // ── Permissions ─────────────────────────────────────────────────────────

    @JavascriptInterface
    fun getMediaPermissionStatus(kind: String): String {
        // mode tells the page whether a real check ran: "unavailable" when there is no activity,
        // otherwise "runtime".
        val a = activity() ?: return JSONObject().put("granted", false).put("mode", "unavailable").toString()
        val granted = a.hasMediaPermission(kind)
        return JSONObject().put("granted", granted).put("kind", kind).put("mode", "runtime").toString()
    }

    @JavascriptInterface
    fun requestMediaPermission(kind: String): String {
        // With no activity no request is started, and the reply has no requested key.
        val a = activity() ?: return JSONObject().put("granted", false).put("kind", kind).toString()
        if (a.hasMediaPermission(kind)) {
            // requested:false means no request was started, so the page can go on at once.
            return JSONObject().put("granted", true).put("kind", kind).put("requested", false).toString()
        }
        // Asks for the permission on the UI thread; this call returns right away.
        a.runOnUiThread { a.requestMediaPermission(kind) }
        // granted is false here even though the user may still accept; the real answer is expected
        // later as the ria-permission-result event.
        return JSONObject().put("granted", false).put("kind", kind).put("requested", true).toString()
    }

    // ── MediaStore scan (permission-gated) ──────────────────────────────────

    @JavascriptInterface
    fun scanMedia(kind: String): String {
        // Without an activity the reply is supported:false with no granted key.
        val a = activity() ?: return JSONObject().put("supported", false).put("items", JSONArray()).toString()
        // Hard stop: never enumerate media without the matching permission.
        if (!a.hasMediaPermission(kind)) {
            return JSONObject()
                .put("supported", true).put("granted", false).put("items", JSONArray())
                .toString()
        }

        // Rows are added one at a time, so a list filled before a failure survives the catch
        // below.
        val items = JSONArray()
        try {
            // Any kind other than "video" falls through to the audio collection.
            val collection = if (kind == "video") {
                // getContentUri(VOLUME_EXTERNAL) needs API 29; earlier releases use the static
                // EXTERNAL_CONTENT_URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
                } else {
                    @Suppress("DEPRECATION") MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
                } else {
                    @Suppress("DEPRECATION") MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                }
            }

            // The list is mutable so RELATIVE_PATH can be appended only on releases where the
            // column exists.
            val projection = mutableListOf(
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.TITLE,
                MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.DATE_ADDED,
            )
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                projection.add(MediaStore.MediaColumns.RELATIVE_PATH)
            }
            // Newest first; DATE_ADDED holds seconds since the epoch.
            val sortOrder = "${MediaStore.MediaColumns.DATE_ADDED} DESC"

            // If query returns null, items stays empty but the reply still says granted:true; use
            // closes the cursor even when a row throws.
            a.contentResolver.query(collection, projection.toTypedArray(), null, null, sortOrder)?.use { cursor ->
                val idCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
                // getColumnIndex returns -1 for a missing column, so every read below is guarded;
                // only _ID is required and throws when absent.
                val nameCol = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
                val titleCol = cursor.getColumnIndex(MediaStore.MediaColumns.TITLE)
                val mimeCol = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)
                val sizeCol = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE)
                val dateCol = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED)
                // Below API 29 RELATIVE_PATH was not projected, so pathCol is -1 and relPath stays
                // null.
                val pathCol = cursor.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)

                while (cursor.moveToNext()) {
                    val id = cursor.getLong(idCol)
                    // Builds one content URI per row; e.g. the audio collection with id 42 gives
                    // that collection's URI ending in /42.
                    val uri = ContentUris.withAppendedId(collection, id)
                    val name = if (nameCol >= 0) cursor.getString(nameCol) else null
                    val title = if (titleCol >= 0) cursor.getString(titleCol) else null
                    val mime = if (mimeCol >= 0) cursor.getString(mimeCol) else null
                    val size = if (sizeCol >= 0) cursor.getLong(sizeCol) else 0L
                    val dateAdded = if (dateCol >= 0) cursor.getLong(dateCol) else 0L
                    val relPath = if (pathCol >= 0) cursor.getString(pathCol) else null

                    // name and title fall back to each other, then to "Media <id>". id is
                    // namespaced, e.g. mediastore:audio:42, so the same number from audio and
                    // video stays distinct. path joins relativePath and name, e.g. Music/ plus
                    // a.mp3 gives Music/a.mp3.
                    items.put(
                        JSONObject()
                            .put("id", "mediastore:$kind:$id")
                            .put("uri", uri.toString())
                            .put("name", name ?: title ?: "Media $id")
                            .put("title", title ?: name ?: "Media $id")
                            .put("type", mime ?: if (kind == "video") "video/*" else "audio/*")
                            .put("size", size)
                            .put("dateAdded", dateAdded)
                            .put("relativePath", relPath ?: "")
                            .put("path", (relPath ?: "") + (name ?: ""))
                    )
                }
            }
        } catch (e: Exception) {
            // Report whatever was collected before the failure.
        }
        return JSONObject().put("supported", true).put("granted", true).put("items", items).toString()
    }

    // ── Picker — launched on the UI thread, result read back later ──────────

    @JavascriptInterface
    fun pickAudio(): String {
        // Returns pending at once; the chosen files are collected later through
        // takePendingPickResult.
        activity()?.runOnUiThread { activity()?.launchPicker("audio/*", true) }
        return JSONObject().put("pending", true).put("kind", "audio").toString()
    }

    @JavascriptInterface
    fun pickVideo(): String {
        activity()?.runOnUiThread { activity()?.launchPicker("video/*", true) }
        return JSONObject().put("pending", true).put("kind", "video").toString()
    }

    @JavascriptInterface
    fun pickFolder(kind: String): String {
        activity()?.runOnUiThread {
            val mime = if (kind == "video") "video/*" else "audio/*"
            activity()?.launchPicker(mime, true)
        }
        return JSONObject().put("pending", true).put("kind", kind).toString()
    }

    // Returns the last picker result once and resets it to "null".
    @JavascriptInterface
    fun takePendingPickResult(): String {
        // A second call before a new pick returns the string "null", which the page parses as JSON
        // null.
        val copy = pendingPickResultJson
        pendingPickResultJson = "null"
        return copy
    }

    // Resolve a playback source: content:// URIs are rewritten to an
    // appassets URL carrying the encoded URI; anything else is returned as is.
    @JavascriptInterface
    fun resolvePlayableUri(uri: String): String =
        if (uri.isBlank()) uri
        else if (uri.startsWith("content://"))
            "https://appassets.androidplatform.net/__content/?u=" + Uri.encode(uri)
        else uri

    // Builds the picker result JSON (uri, name, size, type) for the given URIs.
    fun buildPickedJson(a: MainActivity, uris: List<Uri>): String {
        // One entry is made per URI, in input order. Each entry always has uri; name, size and
        // type are added only when the provider supplies them.
        val items = JSONArray()
        for (uri in uris) {
            val meta = JSONObject().put("uri", uri.toString())
            try {
                // A null projection asks for all columns; only the first row is read.
                a.contentResolver.query(uri, null, null, null, null)?.use { c ->
                    if (c.moveToFirst()) {
                        val iName = c.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
                        val iSize = c.getColumnIndex(MediaStore.MediaColumns.SIZE)
                        if (iName >= 0) meta.put("name", c.getString(iName))
                        if (iSize >= 0) meta.put("size", c.getLong(iSize))
                    }
                }
            } catch (e: Exception) { /* keep uri only */ }
            try {
                // getType may return null, and JSONObject.put with a null value leaves the key
                // out.
                meta.put("type", a.contentResolver.getType(uri))
            } catch (e: Exception) { /* skip */ }
            items.put(meta)
        }
        // The same array is stored under both files and items, so either key gives the same list.
        return JSONObject().put("files", items).put("items", items).toString()
    }

    // ── userData — files under <filesDir>/data ──────────────────────────────

    // Resolve a JS-relative path under <filesDir>/data. Returns null if the
    // canonical path would escape that root — callers must treat that as an
    // unconditional failure.
    private fun safeUserDataFile(path: String): File? {
        // With no attached activity, read, write and delete report this as "invalid path".
        val a = activity() ?: return null
        val root = File(a.filesDir, "data")
        // Backslashes become slashes and leading slashes are dropped, so "/a\b.json" resolves as
        // a/b.json under root.
        val rel = path.replace("\\", "/").trimStart('/')
        val target = File(root, rel)
        // Canonical paths resolve .. and symlinks before the comparison; e.g. "../x" canonicalizes
        // to a place beside root and is rejected.
        val canonicalRoot = root.canonicalPath
        val canonicalTarget = target.canonicalPath
        // The separator suffix stops a sibling such as <filesDir>/data2 from matching the prefix
        // <filesDir>/data; an empty path resolves to root itself and is allowed.
        if (canonicalTarget != canonicalRoot && !canonicalTarget.startsWith(canonicalRoot + File.separator)) {
            return null
        }
        return target
    }

    @JavascriptInterface
    fun userDataRead(path: String): String {
        return try {
            val f = safeUserDataFile(path) ?: return JSONObject().put("ok", false).put("error", "invalid path").toString()
            // A directory at the path also counts as not found.
            if (!f.exists() || !f.isFile) return JSONObject().put("ok", false).put("error", "not found").toString()
            // The whole file is read into memory as UTF-8.
            val content = f.readText(Charsets.UTF_8)
            JSONObject().put("ok", true).put("path", path).put("content", content).toString()
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", e.message ?: "error").toString()
        }
    }

    @JavascriptInterface
    fun userDataWrite(path: String, content: String): String {
        return try {
            val f = safeUserDataFile(path) ?: return JSONObject().put("ok", false).put("error", "invalid path").toString()
            // Missing parent directories are created first; writeText then replaces any existing
            // content.
            f.parentFile?.mkdirs()
            f.writeText(content, Charsets.UTF_8)
            JSONObject().put("ok", true).put("path", path).toString()
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", e.message ?: "error").toString()
        }
    }

    @JavascriptInterface
    fun userDataList(path: String): String {
        return try {
            // Trimming both ends makes "" and "/" both mean the data root.
            val rel = path.replace("\\", "/").trim('/')
            val dir = if (rel.isEmpty()) {
                // The root is built directly here, so no containment check runs for it.
                File(activity()?.filesDir, "data")
            } else {
                safeUserDataFile(rel) ?: return JSONObject().put("ok", false).put("error", "invalid path")
                    .put("files", JSONArray()).put("dirs", JSONArray()).toString()
            }
            // A missing directory gives ok:true with empty lists, not an error.
            if (!dir.exists() || !dir.isDirectory) {
                JSONObject().put("ok", true).put("files", JSONArray()).put("dirs", JSONArray()).toString()
            } else {
                val files = JSONArray()
                val dirs = JSONArray()
                // Only the names of direct children are listed, in listFiles order; a null from
                // listFiles leaves both lists empty.
                dir.listFiles()?.forEach { child ->
                    if (child.isDirectory) dirs.put(child.name) else files.put(child.name)
                }
                JSONObject().put("ok", true).put("files", files).put("dirs", dirs).toString()
            }
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", e.message ?: "error").put("files", JSONArray()).put("dirs", JSONArray()).toString()
        }
    }

    @JavascriptInterface
    fun userDataDelete(path: String): String {
        return try {
            val f = safeUserDataFile(path) ?: return JSONObject().put("ok", false).put("error", "invalid path").toString()
            // Deleting the root itself is refused even though safeUserDataFile allows it, e.g. for
            // path "" or "/".
            if (f.canonicalPath == File(activity()?.filesDir, "data").canonicalPath) return JSONObject().put("ok", false).put("error", "invalid path").toString()
            // A target that does not exist still reports ok:true.
            if (f.exists()) {
                // Directories are removed together with everything inside them.
                if (f.isDirectory) f.deleteRecursively() else f.delete()
            }
            JSONObject().put("ok", true).toString()
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", e.message ?: "error").toString()
        }
    }

    // Saves a base64 data URL into the MediaStore Downloads collection
    // (Download/RiaMusic/<name>); on API 29+ the entry stays pending until written.
    @JavascriptInterface
    fun saveRecording(name: String, dataUrl: String): String {
        val a = activity() ?: return JSONObject().put("ok", false).toString()
        return try {
            // The data URL is split at its first comma; e.g. data:audio/webm;base64,AAAA gives
            // header data:audio/webm;base64 and mime audio/webm. Without a comma the whole string
            // is decoded as base64 and the MIME type becomes application/octet-stream.
            val comma = dataUrl.indexOf(',')
            val header = if (comma >= 0) dataUrl.substring(0, comma) else ""
            val mime = header.removePrefix("data:").substringBefore(';').ifEmpty { "application/octet-stream" }
            // Base64.decode throws IllegalArgumentException on malformed input, which the catch
            // turns into ok:false.
            val bytes = Base64.decode(if (comma >= 0) dataUrl.substring(comma + 1) else dataUrl, Base64.DEFAULT)

            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, name)
                put(MediaStore.Downloads.MIME_TYPE, mime)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/RiaMusic")
                    // IS_PENDING=1 hides the entry from other apps until the bytes are written and
                    // the flag is cleared below.
                    put(MediaStore.Downloads.IS_PENDING, 1)
                }
            }
            val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                MediaStore.Downloads.EXTERNAL_CONTENT_URI
            } else {
                @Suppress("DEPRECATION") MediaStore.Files.getContentUri("external")
            }
            // A null insert ends with ok:false and no error text.
            val uri = a.contentResolver.insert(collection, values)
                ?: return JSONObject().put("ok", false).toString()
            // The whole decoded array is written in one call, and use closes the stream.
            a.contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // clear drops the name and MIME fields, so the update only sets IS_PENDING back to
                // 0 and publishes the entry.
                values.clear()
                values.put(MediaStore.Downloads.IS_PENDING, 0)
                a.contentResolver.update(uri, values, null, null)
            }
            JSONObject().put("ok", true).put("uri", uri.toString()).put("path", "Download/RiaMusic/$name").toString()
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", e.message ?: "error").toString()
        }
    }
}
