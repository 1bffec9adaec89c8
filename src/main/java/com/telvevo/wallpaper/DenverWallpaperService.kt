/*
 * Runs a live wallpaper that alternates downloaded community photos with short sky clips, drawing
 * them under an offer banner and, outside classic mode, inside a studio scene from
 * WallpaperStudioComposer. All scheduling state changes on the main-looper handler. fetchCatalog
 * fills the photo and clip lists on the io executor, then advance picks a clip or a photo. Clip
 * completion, errors and the watchdog fall back to showNextPhoto, which schedules the next turn.
 * Drawing goes through requestDraw onto a separate render thread, and frameLock guards the bitmaps
 * that the main, io and render threads share. In classic mode a MediaPlayer renders straight to
 * the surface and canvas drawing pauses; other modes decode frames into bitmaps with
 * WallpaperClipPlayer.
 */
package com.telvevo.wallpaper

import android.app.WallpaperManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.service.wallpaper.WallpaperService
import android.util.DisplayMetrics
import android.util.Log
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.WindowManager
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * Live wallpaper service.
 */
class DenverWallpaperService : WallpaperService() {

  /**
   * Callbacks that other components reach through the static videoHost to start a clip by URL or
   * stop it; DenverEngine implements both.
   */
  interface SkyVideoHost {
    fun playSkyClip(url: String)
    fun stopSkyClip()
  }

  /**
   * Each call builds a new engine, and the newest one registers itself as videoHost and
   * activeEngine in onCreate.
   */
  override fun onCreateEngine(): Engine = DenverEngine()

  inner class DenverEngine : Engine(), SkyVideoHost {
    // Engine flags and lists below change only in tasks run on this handler; the bitmaps are also
    // touched by the io and render threads, hence frameLock.
    private val handler = Handler(Looper.getMainLooper())
    // One thread runs catalog fetches, photo downloads, weather refreshes, clip caching and the
    // codec player, so these jobs queue in submit order.
    private val io = Executors.newSingleThreadExecutor()
    /** Single thread for canvas drawing. */
    private val renderIo = Executors.newSingleThreadExecutor()
    // Shared with the clip player's canAcceptFrame, so a true value also throttles decoded frames.
    private val drawQueued = AtomicBoolean(false)
    // Guards photoBitmap, videoBitmap and gotVideoFrame between the decode callback, the main
    // thread and drawScene, so a bitmap is not recycled mid-draw.
    private val frameLock = Any()

    private lateinit var studio: WallpaperStudioComposer

    private var visible = false
    private var surfaceReady = false
    // Set from playVideoUrl until stopVideo; while true, the ambient tick stays off and becoming
    // visible does not restart the photo timer.
    private var nativeVideoOn = false
    private var surfaceW = 0
    private var surfaceH = 0
    // Physical screen size from realScreenSize, used for the surface's fixed size, photo scaling
    // and band heights; surfaceW/H come from onSurfaceChanged instead.
    private var realScreenW = 0
    private var realScreenH = 0

    private var photos: List<String> = emptyList()
    private var clips: List<String> = emptyList()
    // Both indexes only grow and are taken modulo the list size, so swapping in a shorter list
    // after a fetch never goes out of range.
    private var photoIdx = 0
    private var clipIdx = 0
    // Alternation flag for advance: true means the last item was a photo, so the next turn tries a
    // clip.
    private var showingPhoto = true
    // Time of the last catalog fetch; becoming visible refetches once this is older than
    // REFRESH_MS.
    private var lastFetchAt = 0L

    private var photoBitmap: Bitmap? = null
    private var videoBitmap: Bitmap? = null

    // Cached offers from OfferAlerts; adIdx picks one modulo the list size and steps once per
    // shown photo.
    private var ads: List<AdOffer> = emptyList()
    private var adIdx = 0
    private var mediaPlayer: MediaPlayer? = null
    private var clipPlayer: WallpaperClipPlayer? = null
    // URL of the clip currently wanted; a cache result for any other URL is dropped, so a slow
    // download cannot start playback after the engine moved on.
    private var lastVideoUrl: String? = null
    // Set once a video frame has been shown; the watchdog checks it, and drawScene prefers the
    // video bitmap only while it is true.
    private var gotVideoFrame = false
    /** True while MediaPlayer renders directly to the surface. */
    private var playerOwnsSurface = false

    private val adBg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xCC0B1419.toInt() }
    private val adTitle = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = Color.WHITE
      textSize = 42f
    }
    private val adBody = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = 0xFFE8C47A.toInt()
      textSize = 32f
    }

    // Runs advance from the handler; scheduleNext posts it, and every pause or teardown path
    // removes it.
    private val nextTurn = Runnable { advance() }
    // Self-reposting redraw every STUDIO_TICK_MS, kept alive only in studio mode while visible
    // with a ready surface and no clip; a failed check ends the chain until syncAmbientLoop
    // restarts it.
    private val ambientTick = object : Runnable {
      override fun run() {
        if (!visible || !surfaceReady || nativeVideoOn) return
        if (studio.currentMode() != WallpaperStudioComposer.Mode.STUDIO) return
        requestDraw()
        handler.postDelayed(this, STUDIO_TICK_MS)
      }
    }

    override fun onCreate(surfaceHolder: SurfaceHolder) {
      super.onCreate(surfaceHolder)
      // studio is lateinit, so it is built before anything that reads currentMode or draws the
      // scene.
      studio = WallpaperStudioComposer(applicationContext)
      setTouchEventsEnabled(true)
      setOffsetNotificationsEnabled(false)
      // Registering here makes this, the most recently created engine, the target of the
      // companion's static callbacks.
      videoHost = this
      activeEngine = this
      lockWallpaperToScreen()
      OfferAlerts.refreshAndShow(applicationContext)
      ads = OfferAlerts.loadCached(applicationContext)
      // Weather refresh runs off the main thread and triggers a redraw only when it reports a
      // change.
      io.execute {
        if (studio.refreshWeatherIfNeeded(force = false)) requestDraw()
      }
    }

    // Posted to the handler because notifyModeChanged can come from any thread. Entering lite
    // while a clip plays, or leaving classic while MediaPlayer holds the surface, stops the clip
    // and shows a photo. Lite allows no clips, and the other modes draw on the canvas. Otherwise
    // it redraws and starts or stops the ambient loop for the new mode.
    fun onStudioModeUpdated() {
      handler.post {
        val mode = studio.currentMode()
        handler.removeCallbacks(ambientTick)
        when {
          mode == WallpaperStudioComposer.Mode.LITE && nativeVideoOn -> {
            showingPhoto = true
            stopVideo()
            showNextPhoto()
          }
          mode != WallpaperStudioComposer.Mode.CLASSIC && playerOwnsSurface -> {
            showingPhoto = true
            stopVideo()
            showNextPhoto()
          }
          else -> {
            requestDraw()
            syncAmbientLoop()
          }
        }
      }
    }

    // Clears any pending tick first, so repeated calls never leave two tick chains running.
    private fun syncAmbientLoop() {
      handler.removeCallbacks(ambientTick)
      if (visible && surfaceReady && !nativeVideoOn &&
        studio.currentMode() == WallpaperStudioComposer.Mode.STUDIO
      ) {
        handler.postDelayed(ambientTick, STUDIO_TICK_MS)
      }
    }

    // Suggests a wallpaper size equal to the physical screen; a failure is only logged.
    private fun lockWallpaperToScreen() {
      val (rw, rh) = realScreenSize()
      realScreenW = rw
      realScreenH = rh
      try {
        WallpaperManager.getInstance(applicationContext).suggestDesiredDimensions(rw, rh)
      } catch (e: Exception) {
        Log.w(TAG, "suggestDesiredDimensions: ${e.message}")
      }
    }

    // Reasserts the screen-sized suggestion whenever the desired size changes.
    override fun onDesiredSizeChanged(desiredWidth: Int, desiredHeight: Int) {
      super.onDesiredSizeChanged(desiredWidth, desiredHeight)
      lockWallpaperToScreen()
    }

    // On API 30 and later reads the current window bounds, earlier the real display metrics. Any
    // exception falls back to the resources' display metrics.
    private fun realScreenSize(): Pair<Int, Int> {
      return try {
        val wm = applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          val bounds = wm.currentWindowMetrics.bounds
          Pair(bounds.width(), bounds.height())
        } else {
          val metrics = DisplayMetrics()
          @Suppress("DEPRECATION")
          wm.defaultDisplay.getRealMetrics(metrics)
          Pair(metrics.widthPixels, metrics.heightPixels)
        }
      } catch (e: Exception) {
        Pair(resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels)
      }
    }

    override fun onSurfaceCreated(holder: SurfaceHolder) {
      super.onSurfaceCreated(holder)
      surfaceReady = true
      lockWallpaperToScreen()
      try {
        // Fixes the buffer to the real screen size; coerceAtLeast(1) keeps a zero lookup from
        // passing an empty size.
        holder.setFixedSize(
          realScreenW.coerceAtLeast(1),
          realScreenH.coerceAtLeast(1)
        )
      } catch (_: Exception) {
      }
      requestDraw()
      // Loads the catalog and advances to the first item once it arrives.
      fetchCatalog(thenAdvance = true)
    }

    override fun onSurfaceChanged(
      holder: SurfaceHolder,
      format: Int,
      width: Int,
      height: Int
    ) {
      super.onSurfaceChanged(holder, format, width, height)
      surfaceW = width
      surfaceH = height
      surfaceReady = true
      requestDraw()
    }

    override fun onSurfaceDestroyed(holder: SurfaceHolder) {
      // With surfaceReady false, requestDraw and already-queued draws return without locking a
      // canvas.
      surfaceReady = false
      handler.removeCallbacks(nextTurn)
      handler.removeCallbacks(ambientTick)
      handler.removeCallbacks(videoWatchdog)
      super.onSurfaceDestroyed(holder)
    }

    override fun onVisibilityChanged(visible: Boolean) {
      this.visible = visible
      if (visible) {
        lockWallpaperToScreen()
        // In classic mode with a live MediaPlayer, the player is reattached to the holder and
        // resumed instead of drawing, because it owns the surface.
        if (studio.currentMode() == WallpaperStudioComposer.Mode.CLASSIC &&
          nativeVideoOn && mediaPlayer != null
        ) {
          try {
            mediaPlayer?.setDisplay(surfaceHolder)
          } catch (_: Exception) {}
          try {
            mediaPlayer?.start()
          } catch (_: Exception) {}
        } else {
          requestDraw()
          syncAmbientLoop()
        }
        // The lists are replaced only by non-empty results, so both empty means no catalog has
        // loaded yet.
        if (photos.isEmpty() && clips.isEmpty()) {
          fetchCatalog(thenAdvance = true)
        } else if (!nativeVideoOn) {
          // Otherwise restarts the photo timer that was removed while hidden.
          scheduleNext(PHOTO_MS)
        }
        OfferAlerts.refreshAndShow(applicationContext)
        ads = OfferAlerts.loadCached(applicationContext)
        io.execute {
          if (studio.refreshWeatherIfNeeded(force = false)) requestDraw()
        }
        // Refetches without advancing; new lists take effect on later turns.
        if (System.currentTimeMillis() - lastFetchAt > REFRESH_MS) {
          fetchCatalog(thenAdvance = false)
        }
      } else {
        // While hidden all timers stop; a running MediaPlayer is not paused here.
        handler.removeCallbacks(nextTurn)
        handler.removeCallbacks(ambientTick)
        handler.removeCallbacks(videoWatchdog)
      }
    }

    override fun onDestroy() {
      // Statics are cleared only if they still point at this engine, so a newer engine's
      // registration survives.
      if (videoHost === this) videoHost = null
      if (activeEngine === this) activeEngine = null
      handler.removeCallbacks(nextTurn)
      handler.removeCallbacks(ambientTick)
      handler.removeCallbacks(videoWatchdog)
      stopVideo()
      synchronized(frameLock) {
        photoBitmap?.recycle()
        photoBitmap = null
      }
      studio.recycle()
      // shutdownNow interrupts running jobs; later execute calls are rejected, which requestDraw
      // catches.
      io.shutdownNow()
      renderIo.shutdownNow()
      super.onDestroy()
    }

    override fun playSkyClip(url: String) {
      // Lite mode ignores clip requests because it shows photos only.
      if (studio.currentMode() == WallpaperStudioComposer.Mode.LITE) return
      playVideoUrl(url)
    }

    override fun stopSkyClip() {
      stopVideo()
      // Photos resume only when a draw is possible; otherwise onVisibilityChanged restarts them
      // later.
      if (visible && surfaceReady) {
        requestDraw()
        syncAmbientLoop()
        scheduleNext(PHOTO_MS)
      }
    }

    private fun fetchCatalog(thenAdvance: Boolean) {
      // Both requests run one after the other on io, and their results are applied on the handler.
      // An empty or failed result keeps the previous list, so a network failure does not blank the
      // rotation.
      io.execute {
        studio.refreshWeatherIfNeeded(force = false)
        val photoJson = httpJson("$API/api/community/feed?limit=40")
        val newPhotos = parsePhotoUrls(photoJson)
        val vidJson = httpJson("$API/api/sky-video")
        val newClips = parseClipIds(vidJson)
        handler.post {
          if (newPhotos.isNotEmpty()) photos = newPhotos
          if (newClips.isNotEmpty()) clips = newClips
          lastFetchAt = System.currentTimeMillis()
          ads = OfferAlerts.loadCached(applicationContext)
          Log.d(TAG, "catalog photos=${photos.size} clips=${clips.size} ads=${ads.size}")
          if (thenAdvance) advance()
        }
      }
    }

    private fun httpJson(url: String): JSONObject? {
      return try {
        // A null connection, a network error or unparsable JSON all yield null, which both parsers
        // treat as an empty list.
        val conn = WeatherGeniusBridge.openFollowing(url, readTimeoutMs = 20_000) ?: return null
        JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
      } catch (e: Exception) {
        Log.w(TAG, "httpJson ${e.message}")
        null
      }
    }

    private fun parsePhotoUrls(json: JSONObject?): List<String> {
      // Keeps only imageUrl values that begin with the API base plus a slash; missing objects or
      // fields become an empty string and are skipped.
      val items = json?.optJSONArray("items") ?: return emptyList()
      val out = ArrayList<String>(items.length())
      for (i in 0 until items.length()) {
        val url = items.optJSONObject(i)?.optString("imageUrl") ?: ""
        if (url.startsWith("$API/")) out.add(url)
      }
      return out
    }

    private fun parseClipIds(json: JSONObject?): List<String> {
      // Collects non-blank clip ids; a null document or missing array gives an empty list.
      val clips = json?.optJSONArray("clips") ?: return emptyList()
      val out = ArrayList<String>(clips.length())
      for (i in 0 until clips.length()) {
        val id = clips.optJSONObject(i)?.optString("id") ?: ""
        if (id.isNotBlank()) out.add(id)
      }
      return out
    }

    private fun advance() {
      // Clears any pending turn so timed and direct calls do not double up. Example with photos
      // [a, b] and clips [x]: turns run x, a, x, b, since each clip end shows a photo directly and
      // the next timed turn plays a clip again.
      handler.removeCallbacks(nextTurn)
      if (!visible || !surfaceReady) return

      val allowClips = studio.currentMode() != WallpaperStudioComposer.Mode.LITE
      if (allowClips && showingPhoto && clips.isNotEmpty()) {
        showingPhoto = false
        val id = clips[clipIdx % clips.size]
        clipIdx++
        playVideoUrl("$API/api/sky-clip?id=$id")
      } else {
        showingPhoto = true
        stopVideo()
        showNextPhoto()
      }
    }

    private fun showNextPhoto() {
      // With no photos it redraws the current scene and, if clips may play, retries after 2 s so
      // the rotation keeps moving.
      if (photos.isEmpty()) {
        requestDraw()
        syncAmbientLoop()
        if (clips.isNotEmpty() && studio.currentMode() != WallpaperStudioComposer.Mode.LITE) {
          scheduleNext(2_000L)
        }
        return
      }
      val url = photos[photoIdx % photos.size]
      photoIdx++
      if (ads.isNotEmpty()) adIdx++
      io.execute {
        // If the download fails, the previous photo stays and the timer is still scheduled.
        val bmp = downloadCoverBitmap(url)
        handler.post {
          if (bmp != null) {
            // The swap happens under frameLock, so drawScene cannot be drawing the old bitmap
            // while it is recycled.
            synchronized(frameLock) {
              val old = photoBitmap
              photoBitmap = bmp
              if (old != null && old !== bmp) old.recycle()
            }
          }
          requestDraw()
          syncAmbientLoop()
          scheduleNext(PHOTO_MS)
        }
      }
    }

    private fun downloadCoverBitmap(url: String): Bitmap? {
      return try {
        val conn = WeatherGeniusBridge.openFollowing(url, readTimeoutMs = 25_000) ?: return null
        conn.inputStream.use { input ->
          val opts = BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.RGB_565 }
          val decoded = BitmapFactory.decodeStream(input, null, opts) ?: return null
          // Cover-fit to the screen size, clamped to 720–1080 × 1280–1920 (RGB_565 keeps each bitmap lean).
          val maxW = realScreenW.coerceAtLeast(720).coerceAtMost(1080)
          // Each side is clamped separately. Example: a 1440×3200 screen gives 1080×1920, and a
          // 600×1000 screen gives 720×1280.
          val maxH = realScreenH.coerceAtLeast(1280).coerceAtMost(1920)
          coverScale(decoded, maxW, maxH)
        }
      } catch (e: Exception) {
        Log.w(TAG, "photo ${e.message}")
        null
      }
    }

    private fun coverScale(src: Bitmap, tw: Int, th: Int): Bitmap {
      // Scales by the larger ratio so the image covers the target, then center-crops. Example: a
      // 2000×1000 source with a 1080×1920 target uses scale 1.92, giving 3840×1920, crop x 1380, y
      // 0. Intermediate bitmaps are recycled; a zero-sized source is returned unchanged.
      if (src.width <= 0 || src.height <= 0) return src
      val scale = maxOf(tw.toFloat() / src.width, th.toFloat() / src.height)
      val w = (src.width * scale).toInt().coerceAtLeast(1)
      val h = (src.height * scale).toInt().coerceAtLeast(1)
      val scaled = Bitmap.createScaledBitmap(src, w, h, true)
      if (scaled !== src) src.recycle()
      if (w == tw && h == th) return scaled
      val x = ((w - tw) / 2).coerceAtLeast(0)
      val y = ((h - th) / 2).coerceAtLeast(0)
      val cropped = Bitmap.createBitmap(
        scaled,
        x,
        y,
        tw.coerceAtMost(scaled.width),
        th.coerceAtMost(scaled.height)
      )
      if (cropped !== scaled) scaled.recycle()
      return cropped
    }

    private fun playVideoUrl(url: String) {
      // Video is marked on and the watchdog armed before caching starts, so a download that never
      // yields a frame within VIDEO_WAIT_MS falls back to a photo.
      handler.removeCallbacks(ambientTick)
      lastVideoUrl = url
      gotVideoFrame = false
      nativeVideoOn = true
      requestDraw()
      handler.removeCallbacks(videoWatchdog)
      handler.postDelayed(videoWatchdog, VIDEO_WAIT_MS)

      io.execute {
        val path = WeatherGeniusBridge.cacheSkyClip(applicationContext, url)
        handler.post {
          // Drops the result if stopVideo or a newer clip replaced lastVideoUrl meanwhile.
          if (lastVideoUrl != url) return@post
          if (path == null) {
            Log.w(TAG, "clip cache failed")
            showingPhoto = true
            stopVideo()
            showNextPhoto()
            return@post
          }
          startClipPlayer(path)
        }
      }
    }

    /** Classic mode plays through MediaPlayer; other modes decode frames with WallpaperClipPlayer. */
    private fun startClipPlayer(path: File) {
      // The mode is read when playback starts; later switches go through onStudioModeUpdated.
      if (studio.currentMode() == WallpaperStudioComposer.Mode.CLASSIC) {
        startMediaPlayer(path)
      } else {
        startCodecPlayer(path)
      }
    }

    private fun startMediaPlayer(path: File) {
      // Any earlier player is released first, and playerOwnsSurface makes requestDraw skip canvas
      // drawing while MediaPlayer renders. The clip is muted, not looped and scaled to fill with
      // cropping.
      releaseMediaPlayer()
      clipPlayer?.stop()
      clipPlayer = null
      nativeVideoOn = true
      playerOwnsSurface = true
      try {
        val mp = MediaPlayer()
        mediaPlayer = mp
        mp.setLooping(false)
        mp.setVolume(0f, 0f)
        mp.setDataSource(path.absolutePath)
        mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING)
        try {
          mp.setDisplay(surfaceHolder)
        } catch (e: Exception) {
          Log.w(TAG, "setDisplay: ${e.message}")
        }
        // Starts only if video is still wanted and visible; a failed start falls back to the codec
        // player on the same file.
        mp.setOnPreparedListener { player ->
          if (!nativeVideoOn || !visible) return@setOnPreparedListener
          try {
            player.setDisplay(surfaceHolder)
          } catch (_: Exception) {}
          try {
            player.start()
          } catch (e: Exception) {
            Log.e(TAG, "mp start: ${e.message}")
            startCodecPlayer(path)
            return@setOnPreparedListener
          }
          gotVideoFrame = true
          handler.removeCallbacks(videoWatchdog)
        }
        // The first rendered frame cancels the watchdog; returning false leaves the info event
        // unhandled.
        mp.setOnInfoListener { _, what, _ ->
          if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            gotVideoFrame = true
            handler.removeCallbacks(videoWatchdog)
          }
          false
        }
        mp.setOnCompletionListener {
          showingPhoto = true
          stopVideo()
          showNextPhoto()
        }
        // Falls back to the codec player on the same file; returning true marks the error handled,
        // so MediaPlayer does not also call the completion listener.
        mp.setOnErrorListener { _, what, extra ->
          Log.e(TAG, "mp error what=$what extra=$extra")
          playerOwnsSurface = false
          releaseMediaPlayer()
          startCodecPlayer(path)
          true
        }
        // Prepares asynchronously; an exception in any setup step lands in the catch and also
        // falls back to the codec player.
        mp.prepareAsync()
      } catch (e: Exception) {
        Log.e(TAG, "mp create: ${e.message}")
        playerOwnsSurface = false
        startCodecPlayer(path)
      }
    }

    // canAcceptFrame holds back frames while hidden or while a draw is still pending, so decoding
    // never outruns rendering. A bitmap handed to onFrame becomes the engine's to recycle, whether
    // it is kept or dropped.
    private fun startCodecPlayer(path: File) {
      releaseMediaPlayer()
      // Clearing playerOwnsSurface lets requestDraw draw decoded frames on the canvas again.
      playerOwnsSurface = false
      nativeVideoOn = true
      clipPlayer?.stop()
      val player = WallpaperClipPlayer(
        file = path,
        maxFrameSide = 960,
        canAcceptFrame = { visible && surfaceReady && !drawQueued.get() },
        onFrame = { bmp ->
          if (nativeVideoOn && visible) {
            // The previous frame is recycled only after the swap, inside the lock, so a concurrent
            // draw never uses it.
            synchronized(frameLock) {
              val old = videoBitmap
              videoBitmap = bmp
              if (old != null && old !== bmp) old.recycle()
              gotVideoFrame = true
            }
            handler.removeCallbacks(videoWatchdog)
            requestDraw()
          } else {
            bmp.recycle()
          }
        },
        onDone = {
          handler.post {
            showingPhoto = true
            stopVideo()
            showNextPhoto()
          }
        },
        onError = { msg ->
          handler.post {
            Log.e(TAG, "clip error $msg")
            showingPhoto = true
            stopVideo()
            showNextPhoto()
          }
        }
      )
      // Decoding is started on the io executor.
      player.start(io)
      clipPlayer = player
    }

    private fun releaseMediaPlayer() {
      // The field is cleared before teardown, and each step has its own try, so one failing call
      // does not skip release.
      mediaPlayer?.let { mp ->
        mediaPlayer = null
        try {
          mp.setDisplay(null)
        } catch (_: Exception) {}
        try {
          mp.reset()
        } catch (_: Exception) {}
        try {
          mp.release()
        } catch (_: Exception) {}
      }
    }

    // Runs VIDEO_WAIT_MS after playVideoUrl; if no frame arrived by then, the clip is abandoned
    // for a photo. Each frame arrival cancels it.
    private val videoWatchdog = Runnable {
      if (nativeVideoOn && !gotVideoFrame) {
        Log.w(TAG, "video watchdog: no frames")
        showingPhoto = true
        stopVideo()
        showNextPhoto()
      }
    }

    // Resets all video flags and frees both players and the video bitmap; with no video running it
    // only resets flags. Clearing playerOwnsSurface re-enables canvas drawing.
    private fun stopVideo() {
      nativeVideoOn = false
      playerOwnsSurface = false
      lastVideoUrl = null
      gotVideoFrame = false
      handler.removeCallbacks(videoWatchdog)
      clipPlayer?.stop()
      clipPlayer = null
      releaseMediaPlayer()
      synchronized(frameLock) {
        videoBitmap?.recycle()
        videoBitmap = null
      }
    }

    private fun scheduleNext(ms: Long) {
      // Replaces any pending turn; when hidden nothing is posted, and onVisibilityChanged
      // reschedules on return.
      handler.removeCallbacks(nextTurn)
      if (visible) handler.postDelayed(nextTurn, ms)
    }

    /**
     * Queues one frame on renderIo; the request is dropped while a draw is already pending.
     */
    private fun requestDraw() {
      // Skipped while MediaPlayer renders to the surface.
      if (!surfaceReady || playerOwnsSurface) return
      // compareAndSet merges requests: many calls while one draw is queued produce a single draw,
      // which reads the latest state. The same flag throttles the codec player's frames.
      if (!drawQueued.compareAndSet(false, true)) return
      try {
        renderIo.execute {
          try {
            drawFrameOnRenderThread()
          } finally {
            drawQueued.set(false)
          }
        }
      } catch (_: Exception) {
        // If renderIo rejects the task, for example after onDestroy, the flag is reset so later
        // calls are not blocked.
        drawQueued.set(false)
      }
    }

    private fun drawFrameOnRenderThread() {
      // Rechecked on the render thread because the state may change between queueing and running.
      if (!surfaceReady || playerOwnsSurface) return
      val canvas = try {
        surfaceHolder.lockCanvas()
      } catch (_: Exception) {
        null
      } ?: return
      try {
        drawScene(canvas)
      } catch (_: Exception) {
      } finally {
        // Unlocking in finally keeps a drawScene exception from leaving the surface locked.
        try {
          surfaceHolder.unlockCanvasAndPost(canvas)
        } catch (_: Exception) {
        }
      }
    }

    private fun drawScene(canvas: Canvas) {
      canvas.drawColor(BG)
      val mode = studio.currentMode()
      synchronized(frameLock) {
        // The video bitmap wins only after a frame has arrived; otherwise the photo, otherwise
        // just the background.
        val frame = when {
          gotVideoFrame && videoBitmap != null && !videoBitmap!!.isRecycled -> videoBitmap
          photoBitmap != null && !photoBitmap!!.isRecycled -> photoBitmap
          else -> null
        }
        if (mode == WallpaperStudioComposer.Mode.CLASSIC) {
          // Full-bleed photo / clip — no HUD stack.
          if (frame != null) {
            val cw = canvas.width.toFloat()
            val ch = canvas.height.toFloat()
            // Same cover math as coverScale, but the centered rectangle may extend off the canvas.
            // Example: canvas 1080×2400, frame 960×540 gives scale 4.444, width about 4267, left
            // edge about −1593.
            val scale = maxOf(cw / frame.width, ch / frame.height)
            val w = frame.width * scale
            val h = frame.height * scale
            val dst = RectF((cw - w) / 2f, (ch - h) / 2f, (cw + w) / 2f, (ch + h) / 2f)
            canvas.drawBitmap(frame, Rect(0, 0, frame.width, frame.height), dst, null)
          }
          drawAdBanner(canvas)
          return
        }
        val hasAds = hasActiveAds()
        // The ad strip's bottom edge, or 0 with no ads, goes to the studio scene.
        val adStrip = if (hasAds) {
          val (adTop, adH) = adBand()
          adTop + adH
        } else 0f
        studio.drawStudioScene(
          canvas,
          frame,
          adStrip,
          animateParticles = mode == WallpaperStudioComposer.Mode.STUDIO
        )
        if (hasAds) drawAdBanner(canvas)
      }
    }

    private fun hasActiveAds(): Boolean {
      // Reloads from the cache when empty, so offers cached later appear without a catalog
      // refetch.
      if (ads.isEmpty()) {
        ads = OfferAlerts.loadCached(applicationContext)
      }
      return ads.isNotEmpty()
    }

    // Returns the top and height in pixels: top 36 dp, height 7.8% of the larger of the real
    // screen and surface heights, clamped to 56–92 dp. Example: density 2.75 and height 2400 give
    // top 99 and height 187.2.
    private fun adBand(): Pair<Float, Float> {
      val density = resources.displayMetrics.density
      val ref = realScreenH.coerceAtLeast(surfaceH)
      val top = 36f * density
      val h = (ref * 0.078f).coerceIn(56f * density, 92f * density)
      return Pair(top, h)
    }

    // The HUD band starts 10 dp below the ad strip, or at 42 dp without ads. Its height is 8.6% of
    // the reference height, clamped to 62–84 dp; here it serves only touch hit-testing.
    private fun hudBand(): Pair<Float, Float> {
      val density = resources.displayMetrics.density
      val hasAds = hasActiveAds()
      val top = if (hasAds) {
        val (adTop, adH) = adBand()
        adTop + adH + 10f * density
      } else {
        42f * density
      }
      val ref = realScreenH.coerceAtLeast(surfaceH)
      val h = (ref * 0.086f).coerceIn(62f * density, 84f * density)
      return Pair(top, h)
    }

    private fun drawAdBanner(canvas: Canvas) {
      // Text sizes are set from the canvas height on each draw, replacing the initial sizes. Title
      // and body baselines sit at 42% and 78% of the band height, and the body is cut to 42
      // characters.
      if (!hasActiveAds()) return
      val ad = ads[adIdx % ads.size]
      val (adTop, adH) = adBand()
      canvas.drawRect(0f, adTop, canvas.width.toFloat(), adTop + adH, adBg)
      val pad = canvas.width * 0.05f
      adTitle.textSize = canvas.height * 0.018f
      adBody.textSize = canvas.height * 0.014f
      val name = ad.name.ifBlank { "Oferta" }
      val text = ad.text.trim()
      canvas.drawText(name, pad, adTop + adH * 0.42f, adTitle)
      if (text.isNotEmpty()) {
        canvas.drawText(text.take(42), pad, adTop + adH * 0.78f, adBody)
      }
    }

    override fun onTouchEvent(event: MotionEvent) {
      // On finger up, a tap in the ad band, with 20 px slack below, opens the offer picker.
      // Outside classic mode, a tap in the HUD band opens the preview. NEW_TASK is needed to start
      // an activity from a non-activity context, and a failed start falls through to the next
      // check.
      if (event.action == MotionEvent.ACTION_UP) {
        if (hasActiveAds()) {
          val (adTop, adH) = adBand()
          if (event.y >= adTop && event.y <= adTop + adH + 20f) {
            try {
              applicationContext.startActivity(
                Intent(applicationContext, OffersPickActivity::class.java).addFlags(
                  Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                )
              )
              return
            } catch (_: Exception) {
            }
          }
        }
        if (studio.currentMode() != WallpaperStudioComposer.Mode.CLASSIC) {
          val (hudTop, hudH) = hudBand()
          if (event.y >= hudTop && event.y <= hudTop + hudH) {
            try {
              applicationContext.startActivity(
                Intent(applicationContext, PreviewActivity::class.java).addFlags(
                  Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                )
              )
              return
            } catch (_: Exception) {
            }
          }
        }
      }
      super.onTouchEvent(event)
    }

    // Offset notifications are disabled in onCreate, so the wallpaper does not pan with
    // home-screen pages.
    override fun onOffsetsChanged(
      xOffset: Float,
      yOffset: Float,
      xOffsetStep: Float,
      yOffsetStep: Float,
      xPixelOffset: Int,
      yPixelOffset: Int
    ) {
    }
  }

  companion object {
    private const val TAG = "WGWallpaper"
    private const val BG = 0xFF15232B.toInt()
    private const val API = "https://skyfeed.example"
    /**
     * Fifteen minutes.
     */
    private const val REFRESH_MS = 15L * 60_000L
    private const val PHOTO_MS = 18_000L
    private const val STUDIO_TICK_MS = 75L // ~13 fps
    private const val VIDEO_WAIT_MS = 10_000L

    /**
     * Volatile because the engine writes it on the main thread while other components may read it
     * elsewhere.
     */
    @Volatile
    var videoHost: SkyVideoHost? = null

    @Volatile
    private var activeEngine: DenverEngine? = null

    /** Tells the active engine that the studio mode changed. */
    fun notifyModeChanged() {
      // No-op when no engine is alive; otherwise the engine posts the update to its own handler.
      activeEngine?.onStudioModeUpdated()
    }
  }
}
