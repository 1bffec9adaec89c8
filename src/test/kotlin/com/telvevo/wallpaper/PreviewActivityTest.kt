/*
 * Robolectric tests of PreviewActivity, covering the page it loads and its WebView settings, the
 * JavaScript bridge, token delivery from intents, permission requests, a one-shot location fix
 * that feeds offers, links opened outside, the camera file chooser and back handling.
 * RecordingWebView is installed as the WebView shadow for the whole class, so every evaluated
 * script is kept in order. Because it still calls through, Robolectric's lastEvaluatedJavascript
 * and its callback stay set, and the newIntent and back-press checks read them. Each test builds
 * its own activity with setup(), which runs it through onResume.
 */
package com.telvevo.wallpaper

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import stubs.StubNetwork

/** Keeps every script the activity evaluates, in order (Robolectric's WebView keeps only the last). */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    /**
     * Appended in evaluation order, so tests can count matches; a later script would hide an
     * earlier one in the shadow's single last-script field.
     */
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        // Calling through keeps lastEvaluatedJavascript and lastEvaluatedJavascriptCallback set
        // for the assertions that use them.
        super.evaluateJavascript(script, callback)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class PreviewActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun opensThePageWithTheBridgeAndHandsSpotifyTokensOverOnceItFinishes() {
        // The token JSON holds an apostrophe to check quoting: the script must escape it with a
        // backslash inside the single-quoted JS argument and leave its double quotes as they are.
        val start = Intent(app, PreviewActivity::class.java).putExtra(PreviewActivity.EXTRA_SPOTIFY_TOKENS, """{"accessToken":"it's"}""")
        val controller = Robolectric.buildActivity(PreviewActivity::class.java, start).setup()
        val activity = controller.get()
        val nm = app.getSystemService(NotificationManager::class.java)
        // Both alert channels exist right after setup, before any notification is posted.
        assertEquals(setOf(AlertNotifier.CHANNEL_ID, AlertNotifier.CHANNEL_ID_URGENT), nm.notificationChannels.map { it.id }.toSet())
        // No location permission is granted here, so the first request asks for coarse and then
        // fine location, in that order.
        assertEquals(
            listOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList(),
        )

        val web = shadowOf(webViewOf(activity)) as RecordingWebView
        assertEquals("file:///android_asset/www/index.html?mode=app", web.lastLoadedUrl)
        assertTrue(web.getJavascriptInterface("WeatherGeniusAndroid") is WeatherGeniusBridge)
        // The page's scripts reach neither local files nor other origins; the bridge fetches for them.
        val settings = webViewOf(activity).settings
        assertFalse(settings.allowFileAccess || settings.allowFileAccessFromFileURLs || settings.allowUniversalAccessFromFileURLs)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.mixedContentMode)
        // Before the page finishes loading, no token script has run; delivery waits for
        // onPageFinished.
        assertTrue(web.scripts.none { it.contains("__wgApplySpotifyTokens") })

        // The load is ended by calling the installed client's onPageFinished directly.
        web.webViewClient.onPageFinished(webViewOf(activity), web.lastLoadedUrl)
        // Exactly one match, so the tokens from the start intent are applied once;
        // {"accessToken":"it's"} arrives as '{"accessToken":"it\'s"}'.
        assertEquals(1, web.scripts.count { it.contains("__wgApplySpotifyTokens('{\"accessToken\":\"it\\'s\"}')") })

        // With the page already loaded, tokens from a new intent are applied at once, with no
        // further onPageFinished call.
        controller.newIntent(Intent(app, PreviewActivity::class.java).putExtra(PreviewActivity.EXTRA_SPOTIFY_TOKENS, """{"accessToken":"b"}"""))
        assertTrue(web.lastEvaluatedJavascript.contains("""__wgApplySpotifyTokens('{"accessToken":"b"}')"""))
        // The page itself is in the assets that the bridge's asset loader serves.
        val page = WeatherGeniusBridge.assetLoader(app).shouldInterceptRequest(Uri.parse(WeatherGeniusBridge.ASSET_PAGE))!!
        assertTrue(page.data.bufferedReader().readText().contains("id=\"weather-desc\""))
    }

    @Test
    fun withLocationGrantedAsksForNotificationsAndRefreshesOffersFromAFreshFix() {
        StubNetwork.install()
        // Both location permissions are granted up front, so setup asks only for notifications.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val activity = Robolectric.buildActivity(PreviewActivity::class.java).setup().get()
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())

        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        // The fresh fix is requested off the main thread, so this waits until a GPS listener is
        // registered.
        idleUntil("fresh location requested") { lm.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isNotEmpty() }
        // Copied before the fix arrives so that removal of these listeners can be checked
        // afterwards.
        val listening = lm.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).toList()
        lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 39.7392; longitude = -104.9903 })
        shadowOf(Looper.getMainLooper()).idle()
        val prefs = app.getSharedPreferences("wg_offers", Context.MODE_PRIVATE)
        // The fix is stored as a string in wg_offers, so latitude 39.7392 reads back as "39.7392".
        assertEquals("39.7392", prefs.getString("user_lat", null))
        // The offers refresh started by the fix runs in the background; this waits until its cache
        // fills.
        idleUntil("offers refreshed") { OfferAlerts.loadCached(app).isNotEmpty() }
        // None of the listeners from before the fix remain, so a single fix ends the request.
        assertTrue(listening.none { it in lm.getLocationUpdateListeners(LocationManager.GPS_PROVIDER) })
    }

    @Test
    fun backFinishesSpotifyOpensOutsideAndTheFileChooserOffersTheCamera() {
        val activity = Robolectric.buildActivity(PreviewActivity::class.java).setup().get()
        val webView = webViewOf(activity)
        val web = shadowOf(webView)

        // The authorize page is not kept in the WebView: the override returns true and starts an
        // activity with the same URL as its data.
        val spotify = webRequest("https://accounts.spotify.com/authorize?client_id=x")
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(webView, spotify))
        assertEquals(Uri.parse("https://accounts.spotify.com/authorize?client_id=x"), shadowOf(activity).nextStartedActivity.data)

        var picked: Array<Uri>? = null
        // Returning true means the activity keeps the callback; the picked URIs arrive later
        // through it.
        assertTrue(web.webChromeClient.onShowFileChooser(webView, { picked = it }, null))
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        @Suppress("DEPRECATION")
        val output = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The photo target is a content URI under the app's FileProvider authority, not a file
        // path.
        assertEquals("content", output.scheme)
        assertEquals("com.telvevo.wallpaper.fileprovider", output.authority)
        // An OK result whose intent carries no data is answered with the camera output URI.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent())
        assertEquals(listOf(output), picked!!.toList())

        // The first back press only hands the question to the page through an evaluated script,
        // and the activity stays open until the answer comes.
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(activity.isFinishing)
        // An answer of a JSON empty string makes the activity finish.
        web.lastEvaluatedJavascriptCallback.onReceiveValue("\"\"")
        assertTrue(activity.isFinishing)
    }
}
