/*
 * Tests WeatherGeniusBridge the way the page's script uses it, through the interface registered on
 * PreviewActivity's WebView, along with the static helpers for clip caching, following the
 * sky-clip endpoint and navigation rules. activity, webView and bridge are lazy, so a test that
 * calls only static helpers builds no activity. Calls go through js, which runs them on a
 * background thread as the WebView does and then idles the main looper, so work the bridge posts
 * there has run before any assertion. Interception is checked through the WebViewClient that
 * PreviewActivity installs.
 */
package com.telvevo.wallpaper

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Looper
import android.view.TextureView
import android.view.View
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.StubNetwork

@RunWith(RobolectricTestRunner::class)
class WeatherGeniusBridgeTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * nextStartedActivity removes each intent it returns, so the loop empties the queue.
     */
    private val activity by lazy {
        // Drops the permission requests that opening the screen starts.
        Robolectric.buildActivity(PreviewActivity::class.java).setup().get().also { while (shadowOf(it).nextStartedActivity != null) Unit }
    }
    private val webView by lazy { webViewOf(activity) }
    private val bridge by lazy { shadowOf(webView).getJavascriptInterface("WeatherGeniusAndroid") as WeatherGeniusBridge }

    @Before
    fun setUp() {
        StubNetwork.install()
    }

    /** The page's script calls the bridge on a WebView background thread. */
    private fun <T> js(call: WeatherGeniusBridge.() -> T): T {
        val page = bridge
        var out: Result<T>? = null
        // join makes the result written on the other thread visible here; any exception travels in
        // the Result and is rethrown below.
        Thread { out = runCatching { page.call() } }.apply { start(); join() }
        // Runs what the bridge posted to the main thread, such as window and view changes.
        shadowOf(Looper.getMainLooper()).idle()
        return out!!.getOrThrow()
    }

    private fun intercept(url: String, method: String = "GET", headers: Map<String, String> = emptyMap()) =
        shadowOf(webView).webViewClient.shouldInterceptRequest(webView, webRequest(url, method, headers))

    @Test
    fun pageCallsNotifyScheduleAlertPollAndHttpGet() {
        js { notify("Frost tonight", "Cover plants", "frost", false) }
        val nm = app.getSystemService(NotificationManager::class.java)
        // notify posts exactly one notification, titled with its first argument.
        assertEquals("Frost tonight", shadowOf(nm).allNotifications.single().extras.getString(Notification.EXTRA_TITLE))
        // A fired alert is handed to the page once, as JSON carrying its tag; after that, polling
        // returns an empty string.
        assertTrue(js { pollFiredAlert() }.contains("\"tag\":\"frost\""))
        assertEquals("", js { pollFiredAlert() })

        // A Double, as numbers arrive from JavaScript; the alarm keeps it as whole milliseconds.
        val at = System.currentTimeMillis() + 3_600_000.0
        assertTrue(js { scheduleAlert(at, "Game day", "Kickoff", "game") })
        // A blank title is refused and schedules nothing, so the single alarm below is the first
        // one.
        assertFalse(js { scheduleAlert(at, "  ", "Kickoff", "game") })
        assertEquals(at.toLong(), shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single().triggerAtMs)

        val weather = js { httpGet("https://api.open-meteo.com/v1/forecast?latitude=39.74&longitude=-104.99&current=temperature_2m") }
        assertEquals(54.6, org.json.JSONObject(weather).getJSONObject("current").getDouble("temperature_2m"), 0.0)
        // A host outside the allowed set yields an empty string instead of a body.
        assertEquals("", js { httpGet("https://offers.example/api/ads?list=1") })
    }

    @Test
    fun openExternalOnlyForItsAllowedOrigins() {
        // A disallowed origin starts no activity at all.
        js { openExternal("https://evil.example/phish") }
        assertNull(shadowOf(activity).nextStartedActivity)
        js { openExternal("https://open.spotify.com/track/1") }
        assertEquals(Uri.parse("https://open.spotify.com/track/1"), shadowOf(activity).nextStartedActivity.data)
    }

    @Test
    fun pinWidgetPromptsWhenTheLauncherCanElseShowsTheHint() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        widgets.setRequestPinAppWidgetSupported(false)
        // When the launcher cannot pin, the bridge shows the fallback hint as a toast and returns
        // manual_hint.
        assertEquals("manual_hint", js { pinWidget() })
        assertEquals(app.getString(R.string.widget_fallback_hint), ShadowToast.getTextOfLatestToast())
        widgets.setRequestPinAppWidgetSupported(true)
        assertEquals("pinned_prompt", js { pinWidget() })
    }

    @Test
    fun keepScreenOnAndTrailerLandscapeChangeTheWindow() {
        js { setKeepScreenOn(true) }
        // true sets FLAG_KEEP_SCREEN_ON on the window, and false clears it again.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        js { setKeepScreenOn(false) }
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Landscape uses the sensor-driven variant, and turning it off returns to unspecified, not
        // to portrait.
        js { setTrailerLandscape(true) }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        js { setTrailerLandscape(false) }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
    }

    @Test
    fun playSkyVideoReachesTheOpenScreenOnlyForAllowedUrls() {
        // The sky video surface is a TextureView in the activity's tree, hidden until a clip
        // plays.
        val sky = find(activity.window.decorView) { it is TextureView }!!
        js { playSkyVideo("https://evil.example/api/sky-clip?id=denver-dawn") }
        assertEquals(View.GONE, sky.visibility)

        // An allowed host downloads the clip into the cache dir as a file prefixed wg-sky- and
        // shows the surface once it plays.
        js { playSkyVideo("https://portal.example/api/sky-clip?id=denver-dawn") }
        idleUntil("sky clip shown") { sky.visibility == View.VISIBLE }
        val cached = app.cacheDir.listFiles()!!.single { it.name.startsWith("wg-sky-") }
        // The cached copy is complete: it has the same length as the served file.
        assertEquals(java.io.File("stubs/data/media/sky/denver-dawn.mp4").length(), cached.length())
        js { stopSkyVideo() }
        assertEquals(View.GONE, sky.visibility)
    }

    @Test
    fun aClipDownloadCutShortIsNotKeptAsTheClip() {
        val url = "https://portal.example/media/sky/denver-dawn.mp4"
        // The proxy sends 1500 of 101500 declared bytes and then resets, so caching returns null.
        assertNull(whileConnectionsDrop(sent = 1500) { WeatherGeniusBridge.cacheSkyClip(app, url) })
        // A later download over the normal network gives the full file, so nothing from the
        // cut-short attempt was kept as the clip.
        val clip = WeatherGeniusBridge.cacheSkyClip(app, url)!!
        assertEquals(java.io.File("stubs/data/media/sky/denver-dawn.mp4").length(), clip.length())
    }

    @Test
    fun interceptsYoutubePagesAndProxiesSkyMediaWithRange() {
        // A yt-embed.html request with a video id is answered locally with an HTML wrapper that
        // points at the embed URL for that id.
        val wrapper = intercept("https://portal.example/yt-embed.html?v=dQw4w9WgXcQ")!!
        assertEquals("text/html", wrapper.mimeType)
        assertTrue(wrapper.data.bufferedReader().readText().contains("https://www.youtube.com/embed/dQw4w9WgXcQ?"))
        // An id of bad gets no local answer.
        assertNull(intercept("https://portal.example/yt-embed.html?v=bad"))
        val embed = intercept("https://www.youtube.com/embed/dQw4w9WgXcQ")!!
        assertTrue(embed.data.bufferedReader().readText().contains("dQw4w9WgXcQ"))

        // The Range header is honored: bytes=0-99 gives status 206 and exactly the file's first
        // 100 bytes.
        val media = intercept("https://portal.example/media/sky/denver-dawn.mp4", headers = mapOf("Range" to "bytes=0-99"))!!
        assertEquals(206, media.statusCode)
        assertEquals("video/mp4", media.mimeType)
        val whole = java.io.File("stubs/data/media/sky/denver-dawn.mp4").readBytes()
        assertTrue(whole.copyOfRange(0, 100).contentEquals(media.data.readBytes()))
    }

    @Test
    fun interceptionAndNavigationRules() {
        // Only GET requests for media paths on the allowed host are proxied. JSON sky-clip calls,
        // POST requests and other hosts get null, so the WebView loads them itself.
        assertNull(intercept("https://portal.example/api/sky-clip?id=denver-dawn&format=json"))
        assertNull(intercept("https://portal.example/media/sky/denver-dawn.mp4", method = "POST"))
        assertNull(intercept("https://elsewhere.example/media/sky/denver-dawn.mp4"))

        // openFollowing takes the sky-clip endpoint through to a 200 video/mp4 response, and an
        // unknown id gives null.
        val followed = WeatherGeniusBridge.openFollowing("https://skyfeed.example/api/sky-clip?id=denver-dawn")!!
        assertEquals(200, followed.responseCode)
        assertEquals("video/mp4", followed.contentType)
        assertNull(WeatherGeniusBridge.openFollowing("https://skyfeed.example/api/sky-clip?id=missing"))

        fun keep(url: String, main: Boolean = true) = WeatherGeniusBridge.shouldKeepInWebView(Uri.parse(url), main)
        assertTrue(keep("file:///android_asset/www/index.html"))
        assertTrue(keep(WeatherGeniusBridge.ASSET_PAGE))
        // On the app's host only the api path and the embed wrapper stay inside, and subframes
        // stay regardless of their host.
        assertTrue(keep("https://portal.example/api/news"))
        assertTrue(keep("https://portal.example/yt-embed.html?v=dQw4w9WgXcQ"))
        assertTrue(keep("https://ads.example/frame", main = false))
        // Other paths on that host, another host's api path and foreign pages all leave the
        // WebView.
        assertFalse(keep("https://portal.example/about"))
        assertFalse(keep("https://someone-else.netlify.app/api/news"))
        assertFalse(keep("https://news.example/story"))
        // A main-frame link that the WebView does not keep is opened outside, through an activity
        // with that URL.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, webRequest("https://news.example/story")))
        assertEquals(Uri.parse("https://news.example/story"), shadowOf(activity).nextStartedActivity.data)
    }
}
