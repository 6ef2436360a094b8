/*
 * Sets up a JavaScript-enabled WebView, registers the Bridge object with it under the name
 * RiaNative, and passes each request the page makes to serve, which answers requests for the asset
 * host from the APK assets or the ContentResolver. The Bridge is attached to this activity before
 * the page loads, so calls from the page can come back here to check or request media permissions
 * and to open the system document picker. Both flows finish in activity callbacks that hand the
 * outcome to the Bridge: a permission result as a notification, and picked files as JSON stored in
 * Bridge.pendingPickResultJson.
 */
package com.valbelia.riamusic

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.net.URLConnection

/**
 * Hosts the web UI in a WebView with [Bridge] registered as `RiaNative`, and
 * carries out what the bridge asks of the UI: runtime permissions and the
 * document picker. The page and the content it plays are served from the
 * appassets origin.
 */
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val webView = findViewById<WebView>(R.id.webview)!!
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // The bridge is given this activity and WebView before the interface is exposed and the
        // page is loaded, so no script can call it earlier.
        Bridge.attach(this, webView)
        webView.addJavascriptInterface(Bridge, "RiaNative")
        webView.webViewClient = object : WebViewClient() {
            // The WebView runs this on a background thread for each request, and a null return
            // lets the WebView fetch the URL normally.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                serve(request.url)
        }
        // Loading over https on ASSET_HOST gives the page an https origin, and each request it
        // makes to that host is first offered to serve.
        webView.loadUrl("https://$ASSET_HOST/assets/index.html")
    }

    // /assets/<path> from the APK's assets; /__content/?u=<uri> through the ContentResolver.
    private fun serve(url: Uri): WebResourceResponse? {
        // Requests to any other host return null and go to the network as usual.
        if (url.host != ASSET_HOST) return null
        val path = url.path ?: return null
        return try {
            if (path.startsWith("/assets/")) {
                // For example, /assets/index.html opens index.html at the root of the APK assets,
                // with text/html guessed from its extension.
                val name = path.removePrefix("/assets/")
                WebResourceResponse(URLConnection.guessContentTypeFromName(name), "UTF-8", assets.open(name))
            } else if (path.startsWith("/__content")) {
                // The u parameter carries a full content URI; with no u, the request is handed
                // back to the WebView.
                val uri = Uri.parse(url.getQueryParameter("u") ?: return null)
                // The MIME type comes from the provider, and the charset is left null because the
                // body is raw bytes.
                WebResourceResponse(contentResolver.getType(uri), null, contentResolver.openInputStream(uri))
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }
    }

    // ── Permissions ─────────────────────────────────────────────────────────

    private fun mediaPermission(kind: String): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13, audio and video need separate permissions, and any kind other than
            // "video" maps to audio.
            if (kind == "video") Manifest.permission.READ_MEDIA_VIDEO else Manifest.permission.READ_MEDIA_AUDIO
        } else {
            // Before Android 13, one storage permission covers both kinds.
            Manifest.permission.READ_EXTERNAL_STORAGE
        }

    fun hasMediaPermission(kind: String): Boolean =
        checkSelfPermission(mediaPermission(kind)) == PackageManager.PERMISSION_GRANTED

    fun requestMediaPermission(kind: String) {
        // The kind is kept on the Bridge because the result callback gets back only the request
        // code and permission names, not which kind the page asked for.
        Bridge.pendingPermissionKind = kind
        requestPermissions(arrayOf(mediaPermission(kind)), PERMISSION_REQUEST)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val kind = Bridge.pendingPermissionKind
        // Results for other request codes, or with no kind pending, are ignored.
        if (requestCode != PERMISSION_REQUEST || kind == null) return
        // An empty grantResults array, which Android gives when the request is interrupted, counts
        // as refused.
        Bridge.notifyPermissionResult(kind, grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
    }

    // ── Picker ──────────────────────────────────────────────────────────────

    fun launchPicker(mime: String, multiple: Boolean) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(mime)
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple)
        startActivityForResult(intent, PICK_REQUEST)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != PICK_REQUEST) return
        val uris = mutableListOf<Uri>()
        if (resultCode == RESULT_OK && data != null) {
            val clip = data.clipData
            // With multiple selection the URIs arrive in clipData; a single pick may arrive only
            // in data.
            if (clip != null) {
                for (i in 0 until clip.itemCount) uris.add(clip.getItemAt(i).uri)
            } else {
                data.data?.let { uris.add(it) }
            }
        }
        // A cancelled pick still reaches the end with an empty list, so the page gets an empty
        // files array rather than nothing.
        for (uri in uris) {
            try {
                // A persisted grant keeps read access to the URI after this activity and process
                // end.
                contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } catch (e: SecurityException) { /* not persistable: read it while it lasts */ }
        }
        // This overwrites any earlier result that was not yet taken.
        Bridge.pendingPickResultJson = Bridge.buildPickedJson(this, uris)
    }

    companion object {
        const val ASSET_HOST = "appassets.androidplatform.net"
        /**
         * The two request codes keep the permission and picker callbacks apart.
         */
        private const val PERMISSION_REQUEST = 1
        private const val PICK_REQUEST = 2
    }
}
