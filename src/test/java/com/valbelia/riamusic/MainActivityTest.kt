/*
 * Robolectric tests that start MainActivity, take the Bridge object the WebView registered as
 * RiaNative, and call it as the page would. Media rows and their bytes are written through the
 * ContentResolver into MediaProviderStub, which is registered under the media authority before
 * each activity is built, so scans, picks, playback and saved recordings all read back stored
 * rows. Page requests are fed straight to the activity's WebViewClient through serve. Permission
 * and picker results are delivered by calling the activity callback or the shadow's receiveResult.
 * The tests then check the JSON strings the Bridge returns, the JavaScript left in the WebView, or
 * the stored rows and bytes.
 */
package com.valbelia.riamusic

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import java.lang.reflect.Proxy
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.MediaProviderStub

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var activity: MainActivity
    private lateinit var webView: WebView
    private lateinit var page: Bridge

    @Before
    fun launch() {
        // The provider is registered before the activity is built, so the first content call
        // already finds it.
        Robolectric.setupContentProvider(MediaProviderStub::class.java, "media")
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        webView = activity.findViewById<WebView>(R.id.webview)!!
        // The bridge is read back from the WebView shadow, so the tests call the object the page
        // would see.
        page = shadowOf(webView).getJavascriptInterface("RiaNative") as Bridge
    }

    private fun serve(url: String): WebResourceResponse? {
        // The proxy answers every method with the parsed Uri; this is enough because the
        // activity's serve reads only request.url, and any other method would fail on the returned
        // type.
        val request = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ ->
            Uri.parse(url)
        } as WebResourceRequest
        return shadowOf(webView).webViewClient.shouldInterceptRequest(webView, request)
    }

    /**
     * The row is inserted first and its bytes are then written through openOutputStream. SIZE is
     * set here because the stub stores only the columns it is given. TITLE is the name before the
     * first dot, so "new.ogg" gives "new".
     */
    private fun store(collection: Uri, name: String, mime: String, dateAdded: Long, bytes: ByteArray): Uri {
        val values = ContentValues()
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name)
        values.put(MediaStore.MediaColumns.TITLE, name.substringBefore('.'))
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime)
        values.put(MediaStore.MediaColumns.SIZE, bytes.size)
        values.put(MediaStore.MediaColumns.DATE_ADDED, dateAdded)
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Music/")
        val uri = activity.contentResolver.insert(collection, values)!!
        activity.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
        return uri
    }

    @Test
    fun startShowsThePageWithTheBridge() {
        assertEquals("https://appassets.androidplatform.net/assets/index.html", shadowOf(webView).lastLoadedUrl)
        assertSame(Bridge, page)
        // Serving lastLoadedUrl back through the client shows that index.html comes from the APK
        // assets with the guessed text/html type.
        val html = serve(shadowOf(webView).lastLoadedUrl)!!
        assertEquals("text/html", html.mimeType)
        assertTrue(html.data.readBytes().decodeToString().contains("<title>RiaMusic</title>"))
    }

    @Test
    fun shellInfo() {
        assertEquals("android", page.platform())
        assertEquals("1", page.appVersion())
        val caps = JSONObject(page.capabilities())
        assertTrue(caps.getBoolean("native") && caps.getBoolean("scanMedia") && caps.getBoolean("userData"))
    }

    @Test
    fun mediaPermissionRequestReachesThePage() {
        assertFalse(JSONObject(page.getMediaPermissionStatus("audio")).getBoolean("granted"))
        assertTrue(JSONObject(page.requestMediaPermission("audio")).getBoolean("requested"))
        val asked = shadowOf(activity).lastRequestedPermission
        // Expecting READ_MEDIA_AUDIO means the test runs at an SDK level of Android 13 or later.
        assertEquals(listOf(Manifest.permission.READ_MEDIA_AUDIO), asked.requestedPermissions.toList())

        // The grant is set on the shadow application because the later status checks read it
        // through checkSelfPermission, and the activity callback only notifies the Bridge.
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Idling the main looper lets work queued on it run before the evaluated JavaScript is
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(
            "window.dispatchEvent(new CustomEvent('ria-permission-result',{detail:{\"kind\":\"audio\",\"granted\":true}}));",
            shadowOf(webView).lastEvaluatedJavascript,
        )
        assertTrue(JSONObject(page.getMediaPermissionStatus("audio")).getBoolean("granted"))
        // Only audio was granted, so video, which maps to READ_MEDIA_VIDEO, stays refused.
        assertFalse(JSONObject(page.getMediaPermissionStatus("video")).getBoolean("granted"))
    }

    @Test
    fun scanListsTheCollectionNewestFirstOnlyWithPermission() {
        val audio = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
        // Dates 100, 200 and 300 set the expected order: the newer audio row must come first, and
        // the video row, though newest, lives in another collection and must not appear.
        val old = store(audio, "old.mp3", "audio/mpeg", 100, ByteArray(3))
        val new = store(audio, "new.ogg", "audio/ogg", 200, ByteArray(5))
        store(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL), "clip.mp4", "video/mp4", 300, ByteArray(1))

        // Without permission the scan still returns JSON, with granted false and an empty items
        // array.
        val refused = JSONObject(page.scanMedia("audio"))
        assertFalse(refused.getBoolean("granted"))
        assertEquals(0, refused.getJSONArray("items").length())

        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        val items = JSONObject(page.scanMedia("audio")).getJSONArray("items")
        assertEquals(2, items.length())
        val first = items.getJSONObject(0)
        // The id is built from the row id, the last path segment of the inserted URI, and path
        // joins relativePath and name, so "Music/" and "new.ogg" give "Music/new.ogg".
        assertEquals("mediastore:audio:${new.lastPathSegment}", first.getString("id"))
        assertEquals(new.toString(), first.getString("uri"))
        assertEquals("new.ogg", first.getString("name"))
        assertEquals("new", first.getString("title"))
        assertEquals("audio/ogg", first.getString("type"))
        assertEquals(5, first.getLong("size"))
        assertEquals("Music/", first.getString("relativePath"))
        assertEquals("Music/new.ogg", first.getString("path"))
        assertEquals(old.toString(), items.getJSONObject(1).getString("uri"))
    }

    @Test
    fun pickListsThePickedItemsOnce() {
        val audio = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
        val a = store(audio, "a.mp3", "audio/mpeg", 1, ByteArray(2))
        val b = store(audio, "b.ogg", "audio/ogg", 2, ByteArray(4))
        page.pickAudio()
        val intent = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, intent.action)
        assertEquals("audio/*", intent.type)
        assertTrue(intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))

        // Both URIs arrive in clipData, as a multi-select delivers them; b is added second, so it
        // is expected as files[1].
        val picked = Intent().apply { clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) } }
        // receiveResult calls onActivityResult with the request code the activity used, so the
        // pick takes the PICK_REQUEST branch.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, picked)
        val files = JSONObject(page.takePendingPickResult()).getJSONArray("files")
        assertEquals(2, files.length())
        assertEquals("b.ogg", files.getJSONObject(1).getString("name"))
        assertEquals(4, files.getJSONObject(1).getLong("size"))
        assertEquals("audio/ogg", files.getJSONObject(1).getString("type"))
        // A second take returns the string "null", so each pick result is handed out only once.
        assertEquals("null", page.takePendingPickResult())

        page.pickVideo()
        // A cancelled pick with no data still leaves a result, with an empty files list.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(0, JSONObject(page.takePendingPickResult()).getJSONArray("files").length())
    }

    @Test
    fun playbackServesTheStoredBytes() {
        val bytes = byteArrayOf(1, 2, 3, 4)
        val uri = store(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL), "a.mp3", "audio/mpeg", 1, bytes)
        // The resolved URL is served through the ContentResolver, with the MIME type the stub
        // stored for the row.
        val served = serve(page.resolvePlayableUri(uri.toString()))!!
        assertEquals("audio/mpeg", served.mimeType)
        assertTrue(bytes.contentEquals(served.data.readBytes()))
        // An https URL is expected back unchanged.
        assertEquals("https://example.org/a.mp3", page.resolvePlayableUri("https://example.org/a.mp3"))
    }

    @Test
    fun saveRecordingStoresItInDownloads() {
        val bytes = "recorded".toByteArray()
        // The data URL prefix supplies audio/webm as the MIME type, and the base64 payload after
        // it holds the bytes.
        val saved = JSONObject(page.saveRecording("take.webm", "data:audio/webm;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)))
        assertTrue(saved.getBoolean("ok"))
        val uri = Uri.parse(saved.getString("uri"))
        activity.contentResolver.query(uri, null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals("take.webm", it.getString(it.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME)))
            assertEquals("audio/webm", it.getString(it.getColumnIndexOrThrow(MediaStore.Downloads.MIME_TYPE)))
            assertEquals("Download/RiaMusic", it.getString(it.getColumnIndexOrThrow(MediaStore.Downloads.RELATIVE_PATH)))
            // IS_PENDING must be back at 0 once the save returns, after the bytes have been
            // written.
            assertEquals(0, it.getInt(it.getColumnIndexOrThrow(MediaStore.Downloads.IS_PENDING)))
        }
        assertTrue(bytes.contentEquals(activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }))

        // Without a data: prefix, the stored MIME type falls back to application/octet-stream.
        val plain = Uri.parse(JSONObject(page.saveRecording("raw.bin", Base64.encodeToString(bytes, Base64.NO_WRAP))).getString("uri"))
        assertEquals("application/octet-stream", activity.contentResolver.getType(plain))
    }

    @Test
    fun userDataFilesStayUnderTheDataFolder() {
        assertTrue(JSONObject(page.userDataWrite("lists/mix.json", "[1,2]")).getBoolean("ok"))
        // A leading slash is accepted and names the same data folder root, as the listing of "/"
        // then shows.
        assertTrue(JSONObject(page.userDataWrite("/settings.json", "{}")).getBoolean("ok"))
        assertEquals("[1,2]", JSONObject(page.userDataRead("lists/mix.json")).getString("content"))
        val root = JSONObject(page.userDataList("/"))
        // The root listing separates files from folders: settings.json is a file, and lists is a
        // folder created by the nested write.
        assertEquals("settings.json", root.getJSONArray("files").getString(0))
        assertEquals("lists", root.getJSONArray("dirs").getString(0))
        assertTrue(JSONObject(page.userDataDelete("settings.json")).getBoolean("ok"))
        assertEquals("not found", JSONObject(page.userDataRead("settings.json")).getString("error"))
        // Deleting the root itself is refused, and the nested file survives the attempt.
        assertFalse(JSONObject(page.userDataDelete("/")).getBoolean("ok"))
        assertEquals("[1,2]", JSONObject(page.userDataRead("lists/mix.json")).getString("content"))

        // A path with .. that would leave the data folder is rejected with the error "invalid
        // path".
        val escape = JSONObject(page.userDataWrite("../outside.txt", "x"))
        assertFalse(escape.getBoolean("ok"))
        assertEquals("invalid path", escape.getString("error"))
    }
}
