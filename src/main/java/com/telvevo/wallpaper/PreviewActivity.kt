/*
 * Runs the app's web interface in a full-screen WebView loaded from bundled assets, stacked over a
 * hidden TextureView that plays muted native sky clips on request. The WebView's chrome client
 * handles geolocation prompts, picking an image from the camera or gallery, and HTML fullscreen
 * video, which swaps in the custom view, forces landscape and hides the system bars. The view
 * client keeps some URLs in the WebView and opens the rest in external apps. A sky clip goes from
 * playNativeSky through a background cache step to startTexturePlayer, which plays it in a
 * MediaPlayer bound to a Surface from the TextureView, and every way a clip can end calls back
 * into page JavaScript. Token payloads that arrive by intent are held until the first page finish
 * and then injected, and the activity publishes itself through videoHost for as long as it exists.
 */
package com.telvevo.wallpaper

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.Surface
import android.view.TextureView
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.activity.addCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PreviewActivity : AppCompatActivity(), DenverWallpaperService.SkyVideoHost {
  private var webView: WebView? = null
  private var rootLayout: FrameLayout? = null
  private var skyPlayer: MediaPlayer? = null
  private var skyTexture: TextureView? = null
  private var skySurface: Surface? = null
  /**
   * URL of the clip currently wanted, or null when none should play; background and prepare
   * callbacks compare against it to drop stale work.
   */
  private var lastSkyUrl: String? = null
  /**
   * File path waiting for the TextureView surface; onSurfaceTextureAvailable starts it once the
   * surface exists.
   */
  private var pendingSkyPath: String? = null
  private var fullscreenView: android.view.View? = null
  private var fullscreenCallback: android.webkit.WebChromeClient.CustomViewCallback? = null
  /**
   * Orientation restored when fullscreen video or trailer landscape ends.
   */
  private var prevOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
  /**
   * The WebView's pending chooser callback; it must get exactly one value, null on cancel, before
   * it is dropped.
   */
  private var filePathCallback: ValueCallback<Array<Uri>>? = null
  /**
   * Tokens that arrived before the page finished loading, held until pageReady.
   */
  private var pendingSpotifyTokensJson: String? = null
  private var pageReady = false
  /**
   * Content URI the camera writes into; used when the chooser result carries no data URI.
   */
  private var cameraImageUri: Uri? = null
  private val assetLoader by lazy { WeatherGeniusBridge.assetLoader(this) }
  /**
   * The result is ignored; only the system prompt matters.
   */
  private val requestNotif = registerForActivityResult(ActivityResultContracts.RequestPermission()) { }
  private val requestPermissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
    val locationGranted = result[android.Manifest.permission.ACCESS_FINE_LOCATION] == true || result[android.Manifest.permission.ACCESS_COARSE_LOCATION] == true
    val cameraGranted = result[android.Manifest.permission.CAMERA] ?: false
    Log.d("PreviewActivity", "Permissions: Location=$locationGranted, Camera=$cameraGranted")
    if (locationGranted) {
      OfferAlerts.requestFreshLocation(this, refreshAfter = true)
    }
  }

  /**
   * Converts the chooser result into the array the WebView expects, or null when it was cancelled.
   */
  private val fileChooserLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
    val cb = filePathCallback
    if (cb == null) return@registerForActivityResult

    var results: Array<Uri>? = null

    if (result.resultCode == Activity.RESULT_OK) {
      val data = result.data
      if (data?.data != null) {
        results = arrayOf(data.data!!)
      } else if (cameraImageUri != null) {
        results = arrayOf(cameraImageUri!!)
      }
    }

    // Clearing after answering keeps a later chooser from answering this callback a second time.
    cb.onReceiveValue(results)
    filePathCallback = null
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    AlertNotifier.ensureChannels(this)
    maybeRequestNotificationPermission()
    requestAppPermissions()

    // Back goes one step at a time: leave fullscreen video first, then let the page close theater
    // mode or the open sheet, and finish only when the page reports nothing was closed.
    onBackPressedDispatcher.addCallback(this) {
      // Sheets dentro del WebView: volver paso a paso
      if (fullscreenView != null) {
        hideYoutubeFullscreen()
        return@addCallback
      }
      val webView = this@PreviewActivity.webView
      if (webView == null) {
        finish()
        return@addCallback
      }
      webView.evaluateJavascript(
        """
        (function(){
          var s=document.getElementById('movies-sheet');
          if(!s) return '';
          if(s.classList.contains('is-theater')){ s.classList.remove('is-theater'); return 'theater'; }
          if(s.classList.contains('is-open')){ s.classList.remove('is-open','is-theater'); s.setAttribute('aria-hidden','true'); var i=document.getElementById('movies-player'); if(i) i.removeAttribute('src'); return 'sheet'; }
          return '';
        })()
        """.trimIndent(),
      ) { value ->
        val line = (value ?: "").replace("\"", "")
        // evaluateJavascript returns a JSON-encoded string, so a result of "theater" arrives with
        // quotes that are stripped above before comparing.
        if (line == "theater" || line == "sheet") return@evaluateJavascript
        finish()
      }
    }

    // The sky TextureView is added before the WebView, so the WebView draws on top of it.
    rootLayout = FrameLayout(this).apply { setBackgroundColor(Color.parseColor("#0E171D")) }

    skyTexture = TextureView(this).apply {
      // Stays hidden until a clip is started.
      visibility = android.view.View.GONE
      surfaceTextureListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
          // A new SurfaceTexture needs a new Surface for the player, then any clip that was
          // waiting for it starts.
          bindSkySurface()
          pendingSkyPath?.let { path -> startTexturePlayer(path) }
        }

        override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) = Unit
        // The player is detached first; returning true lets the TextureView release the
        // SurfaceTexture.
        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
          try {
            skyPlayer?.setSurface(null)
          } catch (_: Exception) {
          }
          return true
        }
        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit
      }
    }
    webView = WebView(this)
    rootLayout!!.addView(skyTexture, FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT,
      FrameLayout.LayoutParams.MATCH_PARENT,
    ))
    rootLayout!!.addView(webView, FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT,
      FrameLayout.LayoutParams.MATCH_PARENT,
    ))
    setContentView(rootLayout)
    // Publishes this activity as the sky video host until onDestroy clears it.
    videoHost = this
    val web = webView!!
    CookieManager.getInstance().setAcceptThirdPartyCookies(web, true)

    web.webChromeClient = object : WebChromeClient() {
      override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
        val hasPerm = OfferAlerts.hasLocationPermission(this@PreviewActivity)
        // The page gets geolocation only if the app already holds location permission; the false
        // means the choice is not remembered.
        callback?.invoke(origin, hasPerm, false)
      }

      override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {
        Log.d("PreviewActivity", "onShowFileChooser called")
        // Any older chooser still pending is answered with null before it is replaced.
        this@PreviewActivity.filePathCallback?.onReceiveValue(null)
        this@PreviewActivity.filePathCallback = filePathCallback

        // Create camera intent
        val intentPhoto = createCameraIntent()

        // Create gallery intent
        val intentGallery = Intent(Intent.ACTION_GET_CONTENT).apply {
          addCategory(Intent.CATEGORY_OPENABLE)
          type = "image/*"
        }

        // Create chooser
        val chooserIntent = Intent(Intent.ACTION_CHOOSER).apply {
          putExtra(Intent.EXTRA_INTENT, intentGallery)
          putExtra(Intent.EXTRA_TITLE, "Seleccionar Foto")
          // The camera option appears only when a temp file could be created for it.
          if (intentPhoto != null) {
             putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(intentPhoto))
          }
        }

        fileChooserLauncher.launch(chooserIntent)
        // True means the chooser is handled here and the callback will be answered by
        // fileChooserLauncher.
        return true
      }

      override fun onShowCustomView(view: android.view.View?, callback: android.webkit.WebChromeClient.CustomViewCallback?) {
        if (view == null) { callback?.onCustomViewHidden(); return }
        // Hiding an earlier fullscreen view first restores prevOrientation, so the value saved
        // below is the real pre-fullscreen one.
        if (fullscreenView != null) hideYoutubeFullscreen()
        fullscreenView = view
        fullscreenCallback = callback
        prevOrientation = this@PreviewActivity.requestedOrientation
        this@PreviewActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        webView?.visibility = android.view.View.GONE
        rootLayout?.addView(view, FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT,
          FrameLayout.LayoutParams.MATCH_PARENT,
        ))
        setYoutubeImmersive(true)
      }

      @Suppress("DEPRECATION")
      override fun onShowCustomView(view: android.view.View?, requestedOrientation: Int, callback: android.webkit.WebChromeClient.CustomViewCallback?) {
         // The legacy overload ignores the requested orientation and always forces landscape
         // through the main overload.
         onShowCustomView(view, callback)
      }

      override fun onHideCustomView() { hideYoutubeFullscreen() }

      // Page console output is logged with its level and source location; returning true handles
      // the message here.
      override fun onConsoleMessage(consoleMessage: android.webkit.ConsoleMessage?): Boolean {
        Log.d("WGConsole", "${consoleMessage?.messageLevel()} ${consoleMessage?.message()} (${consoleMessage?.sourceId()}:${consoleMessage?.lineNumber()})")
        return true
      }
    }
    web.webViewClient = object : WebViewClient() {
      override fun onPageFinished(view: WebView?, url: String?) {
        val pageUri = url?.let { Uri.parse(it) }
        // A Spotify page that finishes loading inside the WebView is replaced by the bundled app
        // page.
        if (isSpotifyWebHost(pageUri)) {
          view?.loadUrl("file:///android_asset/www/index.html?mode=app")
          return
        }
        // The first finish of any other page marks the page ready and flushes tokens held while it
        // loaded.
        pageReady = true
        pendingSpotifyTokensJson?.let { injectSpotifyTokens(it) }
        pendingSpotifyTokensJson = null
        // Logs a snapshot of page state, including any boot error the page recorded, for
        // diagnosis.
        view?.evaluateJavascript("""
          (function(){
            try {
              return JSON.stringify({
                href: location.href,
                desc: (document.getElementById('weather-desc')||{}).textContent||'',
                temp: (document.getElementById('temperature')||{}).textContent||'',
                time: (document.getElementById('local-time')||{}).textContent||'',
                boot: window.__wgBootError||null
              });
            } catch (e) { return String(e); }
          })()
        """.trimIndent()) { result ->
          Log.d("WGConsole", "boot " + result)
        }
      }

      override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: android.webkit.WebResourceError?) {
        Log.e("PreviewActivity", "WebView Error: ${error?.description} for ${request?.url}")
      }

      override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        // The bridge answers asset requests first; a null answer falls back to normal loading.
        return WeatherGeniusBridge.interceptRequest(request, assetLoader)
          ?: super.shouldInterceptRequest(view, request)
      }

      override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // A request without a URL is consumed and never loaded.
        val url = request?.url ?: return true
        if (isSpotifyWebHost(url)) {
          openExternally(url)
          return true
        }
        val path = (url.path ?: "").lowercase()
        val host = (url.host ?: "").lowercase()
        // Video files, by extension, and URLs whose host contains that storage substring load
        // inside the WebView.
        val isMedia = path.endsWith(".mp4") || path.endsWith(".webm") || host.contains("cloudflarestorage")
        if (isMedia) return false
        // The bridge decides which other URLs stay; everything else goes to an external app.
        if (WeatherGeniusBridge.shouldKeepInWebView(url, request.isForMainFrame)) return false
        openExternally(url)
        return true
      }

      @Suppress("DEPRECATION")
      override fun shouldOverrideUrlLoading(view: WebView?, urlStr: String?): Boolean {
        // The legacy overload follows the same rules, treating every URL as a main-frame load.
        if (urlStr.isNullOrBlank()) return true
        val url = Uri.parse(urlStr)
        if (isSpotifyWebHost(url)) {
          openExternally(url)
          return true
        }
        val path = (url.path ?: "").lowercase()
        val host = (url.host ?: "").lowercase()
        val isMedia = path.endsWith(".mp4") || path.endsWith(".webm") || host.contains("cloudflarestorage")
        if (isMedia) return false
        if (WeatherGeniusBridge.shouldKeepInWebView(url, true)) return false
        openExternally(url)
        return true
      }
    }
    web.settings.javaScriptEnabled = true
    web.settings.domStorageEnabled = true
    web.settings.databaseEnabled = true
    web.settings.useWideViewPort = true
    web.settings.loadWithOverviewMode = true
    web.settings.builtInZoomControls = true
    web.settings.displayZoomControls = false
    web.settings.setGeolocationEnabled(true)
    web.settings.cacheMode = WebSettings.LOAD_DEFAULT
    // Lets page video start without a tap.
    web.settings.mediaPlaybackRequiresUserGesture = false
    // allowFileAccess does not cover android_asset URLs, so the bundled page still loads.
    web.settings.allowFileAccess = false
    web.settings.allowContentAccess = true
    web.settings.allowFileAccessFromFileURLs = false
    web.settings.allowUniversalAccessFromFileURLs = false
    web.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
    // Transparent background lets the sky video underneath show through.
    web.setBackgroundColor(0)
    // Downloads are only logged, never started.
    web.setDownloadListener { _, _, _, _, _ -> Log.d("PreviewActivity", "blocked media download") }
    web.addJavascriptInterface(WeatherGeniusBridge(applicationContext, this), WeatherGeniusBridge.JS_NAME)
    web.loadUrl("file:///android_asset/www/index.html?mode=app")
    // Tokens passed with the launching intent are held or injected depending on pageReady.
    intent?.getStringExtra(EXTRA_SPOTIFY_TOKENS)?.let { handleSpotifyTokensIntent(it) }
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Stores the new intent so later getIntent calls see it.
    setIntent(intent)
    intent.getStringExtra(EXTRA_SPOTIFY_TOKENS)?.let { handleSpotifyTokensIntent(it) }
  }

  /** Trailer directo en el WebView: forzar landscape igual que YouTube fullscreen. */
  fun setTrailerLandscape(on: Boolean) {
    // prevOrientation is saved only when not already landscape, so repeated calls keep the
    // original value; turning off does nothing while a custom fullscreen view is showing, because
    // hideYoutubeFullscreen restores orientation then.
    if (on) {
      if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
        prevOrientation = requestedOrientation
      }
      requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
      setYoutubeImmersive(true)
    } else if (fullscreenView == null) {
      requestedOrientation = prevOrientation
      setYoutubeImmersive(false)
    }
  }

  /**
   * API 30 and later use the insets controller; older versions fall back to system UI flags.
   */
  private fun setYoutubeImmersive(active: Boolean) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      val mask = android.view.WindowInsets.Type.statusBars() or
        android.view.WindowInsets.Type.navigationBars()
      if (active) {
        window.insetsController?.hide(mask)
        // Hidden bars reappear briefly on a swipe and hide again.
        window.insetsController?.systemBarsBehavior =
          android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
      } else {
        window.insetsController?.show(mask)
      }
      return
    }
    @Suppress("DEPRECATION")
    window.decorView.systemUiVisibility = if (active) {
      android.view.View.SYSTEM_UI_FLAG_FULLSCREEN or
        android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
        android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    } else {
      0
    }
  }

  /**
   * Returns at once when nothing is fullscreen, so it is safe to call from onDestroy and from
   * onShowCustomView.
   */
  private fun hideYoutubeFullscreen() {
    val view = fullscreenView ?: return
    (view.parent as? ViewGroup)?.removeView(view)
    fullscreenView = null
    // A failing callback is ignored so the WebView, orientation and bars are still restored.
    try {
      fullscreenCallback?.onCustomViewHidden()
    } catch (_: Exception) {
    }
    fullscreenCallback = null
    webView?.visibility = android.view.View.VISIBLE
    requestedOrientation = prevOrientation
    setYoutubeImmersive(false)
  }

  override fun onDestroy() {
    // Fullscreen is left and the host unregistered before the player and WebView are torn down.
    hideYoutubeFullscreen()
    videoHost = null
    stopNativeSky()
    webView?.let {
      it.stopLoading()
      // Loading a blank page before destroy stops the page's scripts and media.
      it.loadUrl("about:blank")
      it.destroy()
    }
    webView = null
    super.onDestroy()
  }

  /**
   * SkyVideoHost entry points that map onto the native sky player.
   */
  override fun playSkyClip(url: String) {
    playNativeSky(url)
  }

  override fun stopSkyClip() {
    stopNativeSky()
  }

  /**
   * Caches the clip on a background thread and starts it on the UI thread; if another play or a
   * stop happens meanwhile, lastSkyUrl no longer equals url and the result is dropped. For
   * example, play A then play B before A is cached: A's callback sees B and returns.
   */
  private fun playNativeSky(url: String) {
    lastSkyUrl = url
    releaseSkyPlayer()
    Thread {
      val file = WeatherGeniusBridge.cacheSkyClip(applicationContext, url)
      runOnUiThread {
        if (lastSkyUrl != url) return@runOnUiThread
        // A failed cache still ends the turn so the page can move on.
        if (file == null) {
          Log.e("PreviewActivity", "sky cache failed")
          finishNativeSkyTurn()
          return@runOnUiThread
        }
        startTexturePlayer(file.absolutePath)
      }
    }.start()
  }

  private fun startTexturePlayer(path: String) {
    releaseSkyPlayer()
    // Without a TextureView the turn ends at once.
    val tv = skyTexture ?: run {
      finishNativeSkyTurn()
      return
    }
    tv.visibility = android.view.View.VISIBLE
    // The surface is not ready yet; the path waits in pendingSkyPath until
    // onSurfaceTextureAvailable.
    if (!tv.isAvailable) {
      pendingSkyPath = path
      Log.d("PreviewActivity", "sky waiting for TextureView surface")
      return
    }
    pendingSkyPath = null
    try {
      MediaPlayer().apply {
        // skyPlayer is set before setDataSource, so if a later step throws, the catch path still
        // releases this player.
        skyPlayer = this
        isLooping = false
        // Clips always play muted.
        setVolume(0f, 0f)
        setDataSource(path)
        // Bound before preparing and bound again once prepared, in case the surface was replaced
        // in between.
        bindSkySurface()
        setOnPreparedListener {
          // Starts only while a clip is still wanted; stopNativeSky clears lastSkyUrl.
          if (lastSkyUrl != null) {
            bindSkySurface()
            try {
              it.start()
            } catch (e: Exception) {
              Log.e("PreviewActivity", "sky start: ${e.message}")
            }
          }
        }
        setOnCompletionListener {
          // Clips play once, so completion ends the turn.
          finishNativeSkyTurn()
        }
        setOnErrorListener { _, what, extra ->
          Log.e("PreviewActivity", "sky video error what=$what extra=$extra")
          finishNativeSkyTurn()
          // Returning true marks the error handled, so the completion listener does not also fire.
          true
        }
        prepareAsync()
      }
    } catch (e: Exception) {
      Log.e("PreviewActivity", "sky start failed: ${e.message}")
      finishNativeSkyTurn()
    }
  }

  /**
   * Creates a fresh Surface from the current SurfaceTexture and releases the old one only after
   * the player has been moved off it.
   */
  private fun bindSkySurface() {
    val tv = skyTexture ?: return
    val st = tv.surfaceTexture ?: return
    val old = skySurface
    skySurface = Surface(st)
    runCatching { skyPlayer?.setSurface(skySurface) }
    old?.release()
  }

  /**
   * The field is cleared first, and each step is guarded so one failure does not skip the rest.
   */
  private fun releaseSkyPlayer() {
    skyPlayer?.let {
      skyPlayer = null
      runCatching { it.setSurface(null) }
      runCatching { it.reset() }
      runCatching { it.release() }
    }
    skySurface?.release()
    skySurface = null
  }

  /**
   * Stops playback and tells the page the clip turn is over, if the page defines its handler.
   */
  private fun finishNativeSkyTurn() {
    stopNativeSky()
    webView?.evaluateJavascript(
      "void(window.wgFinishSkyVideoTurn&&window.wgFinishSkyVideoTurn())",
      null,
    )
  }

  private fun stopNativeSky() {
    // Clearing lastSkyUrl invalidates any cache callback or prepare still in flight.
    lastSkyUrl = null
    pendingSkyPath = null
    releaseSkyPlayer()
    skyTexture?.visibility = android.view.View.GONE
  }

  companion object {
    const val EXTRA_SPOTIFY_TOKENS = "extra_spotify_tokens"
    /**
     * Volatile makes a change to this host visible to other threads.
     */
    @Volatile
    var videoHost: DenverWallpaperService.SkyVideoHost? = null
  }

  /**
   * Matches the two named hosts and any subdomain of spotify.com.
   */
  private fun isSpotifyWebHost(uri: Uri?): Boolean {
    val host = uri?.host?.lowercase() ?: return false
    return host == "open.spotify.com" || host == "accounts.spotify.com" || host.endsWith(".spotify.com")
  }

  private fun openExternally(uri: Uri) {
    // When no app can open the URI, the failure is ignored.
    try { startActivity(Intent(Intent.ACTION_VIEW, uri)) } catch (_: Exception) {}
  }

  /**
   * Before the page is ready only the latest token payload is kept.
   */
  private fun handleSpotifyTokensIntent(tokensJson: String) {
    if (pageReady) {
      injectSpotifyTokens(tokensJson)
    } else {
      pendingSpotifyTokensJson = tokensJson
    }
  }

  private fun injectSpotifyTokens(tokensJson: String) {
    // Backslashes are escaped before quotes so the added backslashes are not doubled; a'b becomes
    // a\'b inside the single-quoted JavaScript string.
    val escaped = tokensJson.replace("\\", "\\\\").replace("'", "\\'")
    // The guard makes this a no-op when the page has not defined the handler.
    webView?.evaluateJavascript("window.__wgApplySpotifyTokens && window.__wgApplySpotifyTokens('$escaped');", null)
  }

  /**
   * Asks only for missing location permissions; when both are granted it requests a fresh location
   * directly, otherwise the permission callback does so after a grant.
   */
  private fun requestAppPermissions() {
    val perms = listOf(
      android.Manifest.permission.ACCESS_COARSE_LOCATION,
      android.Manifest.permission.ACCESS_FINE_LOCATION,
    )
    val missing = perms.filter {
      ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
    }
    if (missing.isNotEmpty()) {
      requestPermissions.launch(missing.toTypedArray())
    } else {
      OfferAlerts.requestFreshLocation(this, refreshAfter = true)
    }
  }

  /**
   * Returns null when no temp file can be created; otherwise points the camera at a FileProvider
   * URI for that file and records it in cameraImageUri.
   */
  private fun createCameraIntent(): Intent? {
    val intentPhoto = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
    val photoFile: File? = try {
      createImageFile()
    } catch (ex: Exception) { null }

    if (photoFile == null) return null

    val photoURI: Uri = FileProvider.getUriForFile(
      this,
      "${application.packageName}.fileprovider",
      photoFile
    )

    cameraImageUri = photoURI
    intentPhoto.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
    return intentPhoto
  }

  /**
   * createTempFile appends a unique suffix after the timestamped prefix, inside the app's own
   * Pictures directory.
   */
  private fun createImageFile(): File {
    val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
    val storageDir = getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES)
    return File.createTempFile("JPEG_${timeStamp}_", ".jpg", storageDir)
  }

  /**
   * POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
   * request.
   */
  private fun maybeRequestNotificationPermission() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
    val granted = ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) ==
      PackageManager.PERMISSION_GRANTED
    if (!granted) {
      requestNotif.launch(android.Manifest.permission.POST_NOTIFICATIONS)
    }
  }
}
