/*
 * Exposes native Android actions to the JavaScript of the hosted WebView and supplies the WebView
 * client's request interception and navigation rules. JS calls enter through the annotated
 * methods, which trim and cap string arguments with sanitize, then hand off to the notifier, the
 * alert scheduler, a video host or system intents. Anything that touches views or starts
 * activities is posted to the main thread, because JavascriptInterface calls do not arrive on it.
 * The companion object holds the static side: asset loading, interception of YouTube player and
 * sky video requests, and a file cache for whole clips. httpGet, the YouTube fetch, sky media
 * interception and the clip cache all go through openFollowing, so they share its timeouts,
 * six-hop redirect limit and 2xx-only rule.
 */
package com.telvevo.wallpaper

import android.app.Activity
import android.app.WallpaperManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.widget.Toast
import androidx.webkit.WebViewAssetLoader
import java.net.HttpURLConnection
import java.net.URL

/**
 * Puente JS ↔ nativo para la WebView hospedada.
 * Métodos @JavascriptInterface en hilos de fondo; la UI usa runOnUiThread o el Handler principal.
 */
class WeatherGeniusBridge(
    private val appContext: Context,
    private val hostActivity: Activity? = null,
) {

    @JavascriptInterface
    fun notify(title: String?, body: String?, tag: String?, urgent: Boolean) {
        // A missing or blank title drops the call silently, while a blank body becomes empty and a
        // blank tag falls back to a fixed default; a 100-character tag keeps only its first 64.
        val t = title.sanitize(TITLE_MAX) ?: return
        val b = body.sanitize(BODY_MAX) ?: ""
        val tag = tag.sanitize(TAG_MAX) ?: "weather-genius"
        AlertNotifier.show(appContext, t, b, tag, urgent)
    }

    @JavascriptInterface
    fun notifyOffers(@Suppress("UNUSED_PARAMETER") title: String?, @Suppress("UNUSED_PARAMETER") body: String?) {
        // Only a forced refresh is triggered; the title and body from JS play no part in it.
        OfferAlerts.refreshAndShow(appContext, force = true)
    }

    @JavascriptInterface
    fun scheduleAlert(atEpochMs: Double, title: String?, body: String?, tag: String?): Boolean {
        // Returns false to JS when the title is blank, so the page can tell that nothing was
        // scheduled.
        val t = title.sanitize(TITLE_MAX) ?: return false
        val b = body.sanitize(BODY_MAX) ?: ""
        val tagName = tag.sanitize(TAG_MAX) ?: "agenda-next"
        // JS numbers arrive as Double and toLong drops the fraction, so 1700000000000.9 becomes
        // 1700000000000; NaN converts to 0, which the next check rejects along with negative
        // times.
        val at = atEpochMs.toLong()
        if (at <= 0L) return false
        return AlertScheduler.schedule(appContext, at, t, b, tagName)
    }

    @JavascriptInterface
    fun cancelAlert(tag: String?): Boolean {
        // A blank tag is passed on as null, and the method reports true whatever the scheduler
        // did.
        AlertScheduler.cancel(appContext, tag.sanitize(TAG_MAX))
        return true
    }

    @JavascriptInterface
    fun pollFiredAlert(): String = AlertNotifier.pollFiredJson(appContext)

    @JavascriptInterface
    fun markUploadSuccess() {
        Log.d("WGBridge", "markUploadSuccess")
    }

    @JavascriptInterface
    fun playSkyVideo(url: String?) {
        // The URL is capped at 420 characters before the prefix check, so a longer URL is
        // truncated rather than rejected.
        val u = url.sanitize(420) ?: return
        // Only the two sky clip prefixes on the site origin are played; any other URL is logged
        // and ignored.
        if (!u.startsWith("https://portal.example/api/sky-clip") &&
            !u.startsWith("https://portal.example/media/sky/")
        ) {
            Log.w("WGBridge", "playSkyVideo blocked: $u")
            return
        }
        // The preview activity's video host wins over the wallpaper service's; with neither
        // registered the call does nothing.
        val host = PreviewActivity.videoHost ?: DenverWallpaperService.videoHost ?: return
        Log.d("WGBridge", "playSkyVideo $u")
        Handler(Looper.getMainLooper()).post {
            host.playSkyClip(u)
        }
    }

    @JavascriptInterface
    fun stopSkyVideo() {
        // Same lookup order as playSkyVideo, so this stops whichever host would have played the
        // clip.
        val host = PreviewActivity.videoHost ?: DenverWallpaperService.videoHost ?: return
        Handler(Looper.getMainLooper()).post {
            host.stopSkyClip()
        }
    }

    /**
     * Proxy HTTPS para fetch desde el WebView (Open-Meteo, proveedores API).
     * Solo se permiten los orígenes de la lista.
     */
    @JavascriptInterface
    fun httpGet(url: String?): String {
        // Every failure returns an empty string instead of throwing, so JS sees the same result
        // for a blocked URL, a non-2xx status, more than six redirects or an I/O error.
        val u = url.sanitize(900) ?: return ""
        val allowed =
            u.startsWith("https://api.open-meteo.com/") ||
                u.startsWith("https://air-quality-api.open-meteo.com/") ||
                u.startsWith("https://geocoding-api.open-meteo.com/") ||
                u.startsWith("https://api.bigdatacloud.net/") ||
                u.startsWith("https://router.project-osrm.org/") ||
                u.startsWith("https://portal.example/api/")
        if (!allowed) return ""
        return try {
            // A 14 s read timeout replaces openFollowing's 120 s default; a null connection means
            // the final status was not 2xx.
            val conn = openFollowing(u, readTimeoutMs = 14_000) ?: return ""
            // The body is read in full and then cut to 800,000 characters, so a larger response
            // reaches JS truncated rather than rejected.
            conn.inputStream.bufferedReader().use { it.readText() }.take(800_000)
        } catch (e: Exception) {
            Log.w("WGBridge", "httpGet failed: ${e.message}")
            ""
        }
    }

    @JavascriptInterface
    fun openExternal(url: String?) {
        // Only the listed HTTPS prefixes open externally, and a bridge built without an activity
        // ignores the call.
        val u = url.sanitize(2000) ?: return
        val allowed =
            u.startsWith("https://accounts.spotify.com/") ||
                u.startsWith("https://open.spotify.com/") ||
                u.startsWith("https://portal.example/")
        if (!allowed) return
        val act = hostActivity ?: return
        // Started from the activity on its UI thread, so no NEW_TASK flag is needed; a missing
        // handler app is swallowed.
        act.runOnUiThread {
            try {
                act.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(u)))
            } catch (_: Exception) {
            }
        }
    }

    /** Versión de la app. */
    @JavascriptInterface
    fun appVersion(): String = "1.0.15"

    /**
     * Fija la weather widget en el escritorio del launcher.
     */
    @JavascriptInterface
    fun pinWidget(): String {
        // Refresh pinned widgets before prompting the launcher.
        WeatherGeniusWidgetProvider.triggerUpdateAll(appContext)
        // Every outcome except an accepted pin request returns manual_hint and shows the fallback
        // hint toast, including an unsupported launcher and a thrown exception.
        try {
            val mgr = AppWidgetManager.getInstance(appContext)
            val widget = ComponentName(appContext, WeatherGeniusWidgetProvider::class.java)
            if (mgr.isRequestPinAppWidgetSupported) {
                // True means the launcher accepted the request and shows its prompt, not that the
                // user pinned the widget, hence pinned_prompt.
                val accepted = mgr.requestPinAppWidget(widget, null, null)
                if (accepted) return "pinned_prompt"
                // The toast is posted to the main looper because this method runs on a JS
                // interface thread.
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(appContext, R.string.widget_fallback_hint, Toast.LENGTH_LONG).show()
                }
                return "manual_hint"
            }
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(appContext, R.string.widget_fallback_hint, Toast.LENGTH_LONG).show()
            }
            return "manual_hint"
        } catch (e: Exception) {
            Log.w("WGBridge", "pinWidget failed: ${e.message}")
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(appContext, R.string.widget_fallback_hint, Toast.LENGTH_LONG).show()
            }
            return "manual_hint"
        }
    }

    /**
     * Intenta abrir CHANGE_LIVE_WALLPAPER con nuestra clase y cae al selector del sistema.
     */
    @JavascriptInterface
    fun openLiveWallpaper(): String {
        // All intent work is posted, so the returned string is the same whether the direct
        // request, the chooser or the toast ends up running.
        Handler(Looper.getMainLooper()).post {
            val from = hostActivity
            val ctx = from ?: appContext
            // Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK; when
            // a host activity exists no flag is added.
            val newTask =
                if (from == null) Intent.FLAG_ACTIVITY_NEW_TASK else 0

            try {
                // The first attempt asks the system to preview this app's DenverWallpaperService
                // directly.
                val direct = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER).apply {
                    putExtra(
                        WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                        ComponentName(appContext, DenverWallpaperService::class.java)
                    )
                    if (newTask != 0) addFlags(newTask)
                }
                ctx.startActivity(direct)
                // Leaves the posted block on success, so the chooser is tried only when the direct
                // intent throws.
                return@post
            } catch (_: Exception) {
            }

            // Falls back to the generic live wallpaper chooser; if that throws too, a hint toast
            // is the only feedback.
            try {
                val chooser = Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER).apply {
                    if (newTask != 0) addFlags(newTask)
                }
                ctx.startActivity(chooser)
            } catch (_: Exception) {
                Toast.makeText(appContext, R.string.wallpaper_fallback_hint, Toast.LENGTH_LONG).show()
            }
        }
        return "opened_picker"
    }

    /**
     * Abre los ajustes de la app.
     */
    @JavascriptInterface
    fun openAppSettings(): Boolean {
        // Same context and flag choice as openLiveWallpaper; true is returned before the posted
        // block runs, so it does not tell whether settings opened.
        Handler(Looper.getMainLooper()).post {
            val from = hostActivity
            val ctx = from ?: appContext
            val newTask =
                if (from == null) Intent.FLAG_ACTIVITY_NEW_TASK else 0
            try {
                // Targets this app's own details screen through a package URI built from its
                // package name.
                val settings =
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", appContext.packageName, null),
                    ).apply {
                        if (newTask != 0) addFlags(newTask)
                    }
                ctx.startActivity(settings)
            } catch (_: Exception) {
                Toast.makeText(appContext, R.string.wallpaper_fallback_hint, Toast.LENGTH_LONG).show()
            }
        }
        return true
    }

    @JavascriptInterface
    fun setTrailerLandscape(on: Boolean) {
        // Only a PreviewActivity host can switch trailer orientation; any other host, or none,
        // makes this a no-op.
        val act = hostActivity as? PreviewActivity ?: return
        act.runOnUiThread { act.setTrailerLandscape(on) }
    }

    @JavascriptInterface
    fun setKeepScreenOn(on: Boolean) {
        val act = hostActivity ?: return
        act.runOnUiThread {
            // The flag holds only while this activity's window is shown, and window flags must be
            // changed on the UI thread.
            if (on) act.window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            else act.window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    /**
     * Shared argument gate: null or whitespace-only input gives null, otherwise the trimmed text
     * capped at max characters, so "  Storm " with max 3 gives "Sto".
     */
    private fun String?.sanitize(max: Int): String? {
        if (this == null) return null
        val t = trim()
        if (t.isEmpty()) return null
        return t.take(max)
    }

    companion object {
        const val JS_NAME = "WeatherGeniusAndroid"
        const val ASSET_PAGE =
            "https://appassets.androidplatform.net/assets/www/index.html"
        const val SITE_ORIGIN = "https://portal.example"
        /**
         * Character caps applied by sanitize to notification and alert titles, bodies and tags.
         */
        private const val TITLE_MAX = 120
        private const val BODY_MAX = 400
        private const val TAG_MAX = 64

        /** WebViewAssetLoader: assets del APK bajo /assets/. */
        fun assetLoader(context: Context): WebViewAssetLoader {
            // Maps the /assets/ path of the virtual HTTPS domain onto the APK assets, which is how
            // ASSET_PAGE resolves to www/index.html inside the assets.
            return WebViewAssetLoader.Builder()
                .setDomain("appassets.androidplatform.net")
                .addPathHandler(
                    "/assets/",
                    WebViewAssetLoader.AssetsPathHandler(context.applicationContext),
                )
                .build()
        }

        fun interceptRequest(
            request: WebResourceRequest?,
            loader: WebViewAssetLoader,
        ): WebResourceResponse? {
            // The YouTube and sky media handlers get first claim, and only unclaimed requests
            // reach the asset loader, which yields null outside its domain and path so the WebView
            // loads them itself.
            interceptYoutubePlayer(request)?.let { return it }
            interceptSkyMedia(request)?.let { return it }
            return request?.url?.let { loader.shouldInterceptRequest(it) }
        }

        /**
         * Servimos yt-embed.html por same-origin o youtube.com/embed con Referer HTTPS del sitio.
         */
        private val YT_ID_RE = Regex("^[A-Za-z0-9_-]{11}$")

        fun interceptYoutubePlayer(request: WebResourceRequest?): WebResourceResponse? {
            // Non-GET requests pass through untouched; a null request falls to the null URL check
            // below.
            if (request != null && !request.method.equals("GET", ignoreCase = true)) return null
            val uri = request?.url ?: return null
            val host = uri.host?.lowercase() ?: return null
            val path = uri.path ?: return null

            // The wrapper page is served for the site host or any netlify.app subdomain, under
            // either spelling of the embed path.
            val sitePlayer =
                (host == "portal.example" || host.endsWith(".netlify.app")) &&
                    (path == "/yt-embed.html" || path == "/yt-embed")
            if (sitePlayer) {
                val id = uri.getQueryParameter("v") ?: ""
                // The v parameter must be exactly 11 letters, digits, underscores or dashes;
                // otherwise null leaves the request to the network.
                if (!YT_ID_RE.matches(id)) return null
                val html = youtubeWrapperHtml(id)
                // The page is built locally and marked no-store, so the real host never serves it
                // and it is rebuilt on every load.
                return WebResourceResponse(
                    "text/html",
                    "UTF-8",
                    200,
                    "OK",
                    mapOf(
                        "Cache-Control" to "no-store",
                        "Referrer-Policy" to "strict-origin-when-cross-origin",
                    ),
                    html.toByteArray(Charsets.UTF_8).inputStream(),
                )
            }

            // Only these exact hosts match, so other YouTube subdomains are left to the WebView.
            val ytHost =
                host == "youtube.com" ||
                    host == "www.youtube.com" ||
                    host == "m.youtube.com" ||
                    host == "youtube-nocookie.com" ||
                    host == "www.youtube-nocookie.com"
            // Embed pages are refetched natively so the outgoing Referer and Origin name the site
            // instead of the app asset origin.
            if (ytHost && path.startsWith("/embed/")) {
                return fetchYoutubeWithSiteReferer(uri, request)
            }
            return null
        }

        private fun youtubeWrapperHtml(videoId: String): String {
            // Strips anything outside the ID alphabet again before the ID goes into HTML; IDs
            // already matched by YT_ID_RE pass unchanged.
            val safe = videoId.replace(Regex("[^A-Za-z0-9_-]"), "")
            // Ampersands are written as &amp; because the URL sits in an HTML attribute, and
            // origin and widget_referrer carry the site origin percent-encoded.
            val embedSrc =
                "https://www.youtube.com/embed/$safe" +
                    "?rel=0&amp;modestbranding=1&amp;playsinline=1&amp;enablejsapi=1" +
                    "&amp;origin=https%3A%2F%2Fportal.example" +
                    "&amp;widget_referrer=https%3A%2F%2Fportal.example"
            return """<!DOCTYPE html>
<html lang="es">
<head>
<meta charset="utf-8">
<meta name="viewport" content="width=device-width,initial-scale=1">
<meta name="referrer" content="strict-origin-when-cross-origin">
<title>Trailer</title>
<style>html,body{margin:0;height:100%;background:#000}iframe{width:100%;height:100%;border:0}</style>
</head>
<body>
<iframe src="$embedSrc" allow="accelerometer; autoplay; clipboard-write; encrypted-media; gyroscope; picture-in-picture; web-share" allowfullscreen referrerpolicy="strict-origin-when-cross-origin"></iframe>
</body>
</html>"""
        }

        private fun fetchYoutubeWithSiteReferer(
            uri: Uri,
            request: WebResourceRequest,
        ): WebResourceResponse? {
            return try {
                // Referer and Origin are forced to the site; only User-Agent, Accept and
                // Accept-Language are copied from the WebView request.
                val headers = mutableMapOf(
                    "Referer" to "https://portal.example/",
                    "Origin" to SITE_ORIGIN,
                )
                request.requestHeaders?.forEach { (k, v) ->
                    if (k.equals("User-Agent", true) || k.equals("Accept", true) ||
                        k.equals("Accept-Language", true)
                    ) {
                        headers[k] = v
                    }
                }
                // A null connection, from a failed or non-2xx fetch, returns null so the WebView
                // loads the original request itself.
                val conn = openFollowing(uri.toString(), headers, readTimeoutMs = 30_000)
                    ?: return null
                // Parameters after the semicolon are dropped from the content type, and the body
                // is always labelled UTF-8 whatever charset the server sent.
                val mime = conn.contentType?.substringBefore(";")?.trim() ?: "text/html"
                val code = conn.responseCode
                // WebResourceResponse rejects an empty reason phrase, so a blank or missing
                // message becomes OK.
                val reason = conn.responseMessage?.takeIf { it.isNotBlank() } ?: "OK"
                WebResourceResponse(
                    mime.ifBlank { "text/html" },
                    "UTF-8",
                    code,
                    reason,
                    mapOf("Cache-Control" to "private, max-age=60"),
                    conn.inputStream,
                )
            } catch (e: Exception) {
                Log.w("WGBridge", "yt embed intercept failed: ${e.message}")
                null
            }
        }

        /**
         * Sigue redirecciones 301–308 manualmente (hasta 6 saltos) y devuelve la conexión
         * en cualquier 2xx, incluido 206 Partial Content para video con Range.
         */
        fun openFollowing(
            startUrl: String,
            extraHeaders: Map<String, String> = emptyMap(),
            readTimeoutMs: Int = 120_000,
        ): HttpURLConnection? {
            // Each hop opens a fresh connection with automatic redirects off, so the loop can
            // count hops and resolve relative Location headers itself.
            var current = startUrl
            // At most six requests are made; if the sixth is still a redirect the loop ends and
            // null is returned.
            repeat(6) {
                val conn = URL(current).openConnection() as HttpURLConnection
                conn.instanceFollowRedirects = false
                conn.connectTimeout = 20_000
                // The read timeout floors at 4 s, so a caller asking for 1000 ms gets 4000; the 20
                // s connect timeout is fixed.
                conn.readTimeout = readTimeoutMs.coerceAtLeast(4_000)
                // Accept is set before the extra headers, so an Accept among them replaces this
                // one.
                conn.setRequestProperty("Accept", "*/*")
                extraHeaders.forEach { (k, v) -> conn.setRequestProperty(k, v) }
                val code = try {
                    // Reading responseCode sends the request; a network error here closes the
                    // connection and yields null.
                    conn.responseCode
                } catch (_: Exception) {
                    try { conn.disconnect() } catch (_: Exception) {}
                    return null
                }
                // Any status from 301 to 308 is followed, and the current connection is closed
                // before the next hop.
                if (code in 301..308) {
                    val loc = conn.getHeaderField("Location")
                    try { conn.disconnect() } catch (_: Exception) {}
                    if (loc.isNullOrBlank()) return null
                    // A relative Location resolves against the current URL, so /media/sky/a.mp4
                    // received from a site API URL becomes that path on the same host.
                    current = if (loc.startsWith("http")) loc else URL(URL(current), loc).toString()
                    return@repeat
                }
                if (code !in 200..299) {
                    try { conn.disconnect() } catch (_: Exception) {}
                    return null
                }
                // The open connection goes back to the caller, who owns reading and closing it.
                return conn
            }
            return null
        }

        fun interceptSkyMedia(request: WebResourceRequest?): WebResourceResponse? {
            if (request != null && request.method != "GET") return null
            val uri = request?.url ?: return null
            val host = uri.host?.lowercase() ?: return null
            // Limited to the site host and netlify.app subdomains, and then to sky clip, sky video
            // and sky media paths.
            if (host != "portal.example" && !host.endsWith(".netlify.app")) return null
            val path = uri.path ?: return null
            if (!path.startsWith("/api/sky-clip") && !path.startsWith("/api/sky-video") &&
                !path.startsWith("/media/sky/")
            ) {
                return null
            }
            // Requests with format=json are left to the WebView so JSON replies are not relabelled
            // as video.
            if (uri.getQueryParameter("format") == "json") return null
            return try {
                // A client Range header is forwarded so seeking can get a 206 partial reply, which
                // openFollowing accepts as 2xx.
                val rangeHdr = request.requestHeaders.entries
                    .firstOrNull { it.key.equals("Range", ignoreCase = true) }?.value
                val extra = if (rangeHdr.isNullOrBlank()) emptyMap() else mapOf("Range" to rangeHdr)
                val conn = openFollowing(uri.toString(), extraHeaders = extra) ?: return null
                val mime = conn.contentType?.substringBefore(";")?.trim() ?: "video/mp4"
                val code = conn.responseCode
                val reason = conn.responseMessage?.takeIf { it.isNotBlank() }
                    ?: if (code == 206) "Partial Content" else "OK"
                WebResourceResponse(
                    mime.takeIf { it.startsWith("video/") || it.startsWith("application/") }
                        ?: "video/mp4",
                    null,
                    code,
                    reason,
                    mapOf(
                        "Access-Control-Allow-Origin" to "*",
                        "Cache-Control" to "private, no-store",
                        "Content-Disposition" to "inline; filename=\"wg-sky\"",
                    ),
                    conn.inputStream,
                )
            } catch (_: Exception) {
                null
            }
        }
        /**
         * Descarga el MP4 completo (sin Range) a un .part que pasa a la cache solo al
         * terminar; reutiliza el archivo si ya tiene al menos 1 KB.
         */
        @Synchronized
        fun cacheSkyClip(context: Context, url: String): java.io.File? {
            // Synchronized on the companion, so two callers never download into the same .part
            // file at once.
            return try {
                // A path starting with a slash is resolved against SITE_ORIGIN; any other value is
                // used as given.
                val full =
                    if (url.startsWith("/")) "$SITE_ORIGIN$url" else url
                // The name comes from the URL's hashCode shown unsigned, so the same URL always
                // maps to the same cache file.
                val f = java.io.File(context.cacheDir, "wg-sky-${full.hashCode().toUInt()}.mp4")
                // A cached file of at least 1024 bytes returns with no network call; a missing
                // file has length 0 and falls through.
                if (f.length() >= 1024) return f
                // No extra headers means no Range, so the whole clip is downloaded with a 60 s
                // read timeout.
                val conn = openFollowing(full, readTimeoutMs = 60_000) ?: return null
                // Writing to a .part sibling keeps a half-written download from passing the length
                // check above under the final name.
                val part = java.io.File(f.path + ".part")
                conn.inputStream.use { input ->
                    part.outputStream().use { out -> input.copyTo(out) }
                }
                part.renameTo(f)
                // A result under 1 KB yields null, but the file stays and is fetched again on the
                // next call because the early return needs 1024 bytes.
                if (f.length() < 1024) {
                    Log.w("WGBridge", "cacheSkyClip too small: ${f.length()}")
                    null
                } else {
                    Log.d("WGBridge", "cacheSkyClip ${f.length()} bytes")
                    f
                }
            } catch (e: Exception) {
                Log.w("WGBridge", "cacheSkyClip failed: ${e.message}")
                null
            }
        }

        /** Keep navigation inside the app WebView (site API/media/yt-embed paths, file:// assets, app assets). */
        fun shouldKeepInWebView(uri: Uri?, isMainFrame: Boolean = true): Boolean {
            // A null URI never stays in the WebView.
            if (uri == null) return false
            // Subframe navigations always stay, so the checks below judge only top-level loads.
            if (!isMainFrame) return true
            // Packaged assets loaded via file URLs stay in the WebView.
            if (uri.scheme == "file" && uri.path?.contains("/android_asset/") == true) return true
            val host = uri.host?.lowercase().orEmpty()
            if (host == "appassets.androidplatform.net") return true
            if (host.endsWith(".r2.cloudflarestorage.com")) return !isMainFrame
            // Any other host opens outside; on the site host only API, media and yt-embed paths
            // stay.
            if (host != "portal.example") return false
            val path = uri.path.orEmpty()
            return path.startsWith("/api/") || path.startsWith("/media/") ||
                path.startsWith("/yt-embed")
        }
    }
}
