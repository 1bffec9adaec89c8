/*
 * Robolectric tests that run DenverWallpaperService's engine against HostSurface, whose posted
 * frames are copied into bitmaps. Each frame is judged by sampling pixels with colour predicates.
 * The tests cover the studio ad band and HUD card with their tap targets, full-bleed classic
 * photos and lite mode stopping clips. They also check that the engine serves as videoHost for
 * WeatherGeniusBridge sky clips. Native graphics mode makes Canvas draw real pixels, which the
 * getPixel checks rely on.
 */
package com.telvevo.wallpaper

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PixelFormat
import android.media.MediaPlayer
import android.os.Looper
import android.os.SystemClock
import android.service.wallpaper.WallpaperService
import android.view.MotionEvent
import com.android.internal.view.BaseSurfaceHolder
import java.io.File
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubs.StubNetwork

/** What the wallpaper host hands an engine: a surface whose canvas draws into [frame]; [shown] is the last posted frame. */
class HostSurface(w: Int, h: Int) : BaseSurfaceHolder() {
    /**
     * One bitmap is reused for every lockCanvas, so each frame draws over the last; shown takes a
     * copy at post time, so a check never reads a frame that is still being drawn.
     */
    private val frame: Bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    /**
     * Counts unlockCanvasAndPost calls, so a test can tell that a redraw happened.
     */
    val posted = AtomicInteger()

    /**
     * Volatile because the engine may post from its own thread while the test thread polls shown.
     */
    @Volatile
    var shown: Bitmap? = null
    override fun onUpdateSurface() {}
    override fun onRelayoutContainer() {}
    override fun onAllowLockCanvas() = true
    override fun isCreating() = false
    override fun setKeepScreenOn(screenOn: Boolean) {}
    override fun setFixedSize(width: Int, height: Int) {}
    override fun lockCanvas(): Canvas = Canvas(frame)
    override fun unlockCanvasAndPost(canvas: Canvas) {
        // The copy is immutable and is separate from frame, so later drawing cannot change it.
        shown = frame.copy(Bitmap.Config.ARGB_8888, false)
        posted.incrementAndGet()
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DenverWallpaperServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val clipUrl = "https://skyfeed.example/api/sky-clip?id=denver-dawn"

    /** Where WeatherGeniusBridge.cacheSkyClip keeps a clip's file. */
    private fun cachedClip(url: String = clipUrl) = File(app.cacheDir, "wg-sky-${url.hashCode().toUInt()}.mp4")

    /** Lets Robolectric's MediaPlayer play the cached file of [url] for a minute. */
    private fun playable(url: String = clipUrl) =
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cachedClip(url).absolutePath), ShadowMediaPlayer.MediaInfo(60_000, 0))

    @Before
    fun setUp() {
        StubNetwork.install()
    }

    /** Does what the wallpaper host does: creates the engine, gives it a surface and shows it. */
    private fun attach(): Pair<WallpaperService.Engine, HostSurface> {
        // setupService runs the service's onCreate, and onCreateEngine then returns the engine
        // under test.
        val engine = Robolectric.setupService(DenverWallpaperService::class.java).onCreateEngine()
        val host = HostSurface(1080, 1920)
        // The engine draws through getSurfaceHolder(), which returns this private field, so the
        // host surface is set by reflection before any lifecycle call.
        WallpaperService.Engine::class.java.getDeclaredField("mSurfaceHolder").apply { isAccessible = true }.set(engine, host)
        // Same order as a wallpaper host: create, surface created, sized to 1080x1920, then
        // visible.
        engine.onCreate(host)
        engine.onSurfaceCreated(host)
        engine.onSurfaceChanged(host, PixelFormat.RGBA_8888, 1080, 1920)
        engine.onVisibilityChanged(true)
        return engine to host
    }

    /** Waits for a posted frame whose pixels pass [test]. */
    private fun awaitFrame(host: HostSurface, what: String, test: (Bitmap) -> Boolean) =
        idleUntil(what) { host.shown?.let(test) == true }

    /**
     * Example: a pixel with red 200 and blue 120 passes dawn (200 − 120 = 80 > 40) and fails noon.
     */
    private val dawn = { c: Int -> Color.red(c) - Color.blue(c) > 40 }
    private val dusk = { c: Int -> Color.red(c) < 130 && Color.green(c) < 100 }
    private val noon = { c: Int -> Color.blue(c) - Color.red(c) > 20 }
    /**
     * dark matches the ad band and HUD card areas, whose pixels are low in every channel.
     */
    private val dark = { c: Int -> Color.red(c) < 90 && Color.green(c) < 90 && Color.blue(c) < 100 }

    /**
     * Counts the engine's log lines for a clip whose decoder found no video track.
     */
    private fun clipErrors() = ShadowLog.getLogsForTag("WGWallpaper").count { it.msg == "clip error no video track" }

    private fun tap(engine: WallpaperService.Engine, y: Float) {
        val now = SystemClock.uptimeMillis()
        // Only an ACTION_UP at x 540 is sent; y picks the band the tap lands in.
        engine.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 540f, y, 0))
    }

    @Test
    fun studioEngineDrawsFeedPhotosWithHudAlternatesClipTurnsAndOpensScreensOnTaps() {
        OfferAlerts.setUserPlace(app, 39.7392, -104.9903)
        val (engine, host) = attach()
        // With offers cached: ad band 36..128 px, HUD card 138..222 px at this density and height.
        awaitFrame(host, "first feed photo under the ad band and card") {
            // y 400 lies below both bands, so photo colour shows; (540, 80) lies in the ad band
            // and (300, 200) in the card.
            dawn(it.getPixel(540, 400)) && dark(it.getPixel(540, 80)) && dark(it.getPixel(300, 200))
        }

        // Eighteen seconds of main-looper time moves the rotation on to its clip turn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(18))
        // The clip turn fetches the clip; the decoder finds no video track here, so a photo follows.
        awaitFrame(host, "next photo after the clip turn") { dusk(it.getPixel(540, 400)) }
        // The clip was downloaded into its cache file before decoding failed.
        assertTrue(cachedClip().length() > 1024)
        assertEquals(1, clipErrors())

        // y 80 falls in the ad band (36..128) and opens the offers list; y 200 falls in the card
        // (138..222) and opens the preview.
        tap(engine, 80f)
        assertEquals(OffersPickActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        tap(engine, 200f)
        assertEquals(PreviewActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // Ends the engine so its static videoHost is cleared before the next test.
        engine.onDestroy()
    }

    @Test
    fun classicDrawsTheFullPhotoWithoutHud() {
        WallpaperStudioComposer.setMode(app, WallpaperStudioComposer.Mode.CLASSIC)
        val (engine, host) = attach()
        // At y 100 classic shows photo colour where studio would draw the dark ad band.
        awaitFrame(host, "full-bleed photo") { Color.red(it.getPixel(540, 100)) > 200 && Color.blue(it.getPixel(540, 100)) < 160 }
        tap(engine, 100f)
        // Classic has no tap targets, so nothing starts.
        assertNull(shadowOf(app).nextStartedActivity)
        engine.onDestroy()
    }

    @Test
    fun liteStopsARunningClipAndPlaysNone() {
        WallpaperStudioComposer.setMode(app, WallpaperStudioComposer.Mode.CLASSIC)
        val players = mutableListOf<MediaPlayer>()
        // Collects every MediaPlayer the engine creates, so their states and their number can be
        // checked later.
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        // Registers the cached clip with a 60 s duration and no preparation delay, so the shadow
        // player can prepare and start it.
        playable()
        val (engine, host) = attach()
        awaitFrame(host, "first photo") { dawn(it.getPixel(540, 400)) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(18))
        idleUntil("clip playing") { players.any { shadowOf(it).state == ShadowMediaPlayer.State.STARTED } }
        // Frame count before the switch, used to prove that the mode change alone caused a redraw.
        val drawn = host.posted.get()

        WallpaperStudioComposer.setMode(app, WallpaperStudioComposer.Mode.LITE)
        DenverWallpaperService.notifyModeChanged()
        awaitFrame(host, "photo back with the card") { dark(it.getPixel(300, 80)) }
        assertTrue(host.posted.get() > drawn)
        assertTrue(players.none { shadowOf(it).state == ShadowMediaPlayer.State.STARTED })

        // Two more turns: photos only, no clip is fetched or decoded.
        awaitFrame(host, "the next photo") { dusk(it.getPixel(540, 400)) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(18))
        awaitFrame(host, "the photo after it") { noon(it.getPixel(540, 400)) }
        assertEquals(0, clipErrors())
        // Still the single player from the classic clip turn: lite never creates another.
        assertEquals(1, players.size)
        engine.onDestroy()
    }

    @Test
    fun engineHostsSkyClipsForTheBridgeUntilDestroyed() {
        val players = mutableListOf<MediaPlayer>()
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        val (engine, host) = attach()
        awaitFrame(host, "first photo") { dawn(it.getPixel(540, 400)) }
        // Once it draws, this engine is the one DenverWallpaperService exposes as videoHost.
        assertSame(engine, DenverWallpaperService.videoHost)

        WallpaperStudioComposer.setMode(app, WallpaperStudioComposer.Mode.CLASSIC)
        playable("https://portal.example/api/sky-clip?id=denver-dawn")
        // This uses a different URL, registered as playable just above so the shadow player can
        // start it.
        WeatherGeniusBridge(app).playSkyVideo("https://portal.example/api/sky-clip?id=denver-dawn")
        idleUntil("sky clip playing") { players.any { shadowOf(it).state == ShadowMediaPlayer.State.STARTED } }

        engine.onDestroy()
        assertNull(DenverWallpaperService.videoHost)
        // END is the state a shadow player enters once it is released.
        assertTrue(players.all { shadowOf(it).state == ShadowMediaPlayer.State.END })
    }
}
