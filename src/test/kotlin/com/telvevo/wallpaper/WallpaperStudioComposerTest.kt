/*
 * Tests WallpaperStudioComposer's weather refresh, which writes the city, temperature and weather
 * code into the wg_wallpaper_studio preferences, and its scene drawing onto a real bitmap. Native
 * graphics mode makes Canvas draw actual pixels, so the colors at chosen points can be checked.
 * The place used for the refresh comes from the user coordinates OfferAlerts stores in wg_offers.
 */
package com.telvevo.wallpaper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import stubs.StubNetwork

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WallpaperStudioComposerTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val studioPrefs = ctx.getSharedPreferences("wg_wallpaper_studio", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        StubNetwork.install()
    }

    @Test
    fun refreshesWeatherOnceWithinItsTtlAndDrawsTheScene() {
        val studio = WallpaperStudioComposer(ctx)
        // The first call fetches and returns true. Within the TTL the second call returns false,
        // and force bypasses the TTL.
        assertTrue(studio.refreshWeatherIfNeeded())
        assertEquals("Denver", studioPrefs.getString("city_name", null))
        assertEquals(54, studioPrefs.getInt("temp_f", 0))
        assertEquals(3, studioPrefs.getInt("wcode", 0))
        assertFalse(studio.refreshWeatherIfNeeded())
        assertTrue(studio.refreshWeatherIfNeeded(force = true))

        val photo = Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val frame = Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888)
        // A 90x160 red photo is drawn into a 400x800 frame with particles off, so the pixels are
        // stable.
        studio.drawStudioScene(Canvas(frame), photo, 0f, animateParticles = false)
        val below = frame.getPixel(200, 400)
        // The center is strongly red, so the photo shows there.
        assertTrue(Color.red(below) > 120 && Color.green(below) < 60)
        val card = frame.getPixel(30, 100)
        assertNotEquals(below, card)
        // Near the top left a darker overlay differs from the photo beneath it.
        assertTrue(Color.red(card) < 100)
    }

    @Test
    fun cityFallsBackToTheStoredOneAndFailedFetchKeepsTheWeather() {
        OfferAlerts.setUserPlace(ctx, 30.0, -140.0)
        // At this place the refresh still succeeds and the stored city name stays as it was.
        studioPrefs.edit().putString("city_name", "Pacific Buoy").commit()
        assertTrue(WallpaperStudioComposer(ctx).refreshWeatherIfNeeded())
        assertEquals("Pacific Buoy", studioPrefs.getString("city_name", null))

        val before = studioPrefs.all.toMap()
        // With a latitude of 95, outside -90..90, the forced refresh returns false and leaves
        // every studio preference unchanged.
        ctx.getSharedPreferences("wg_offers", Context.MODE_PRIVATE).edit().putString("user_lat", "95.0").commit()
        assertFalse(WallpaperStudioComposer(ctx).refreshWeatherIfNeeded(force = true))
        assertEquals(before, studioPrefs.all)
    }

    @Test
    fun unknownModeIdsAreStudio() {
        assertEquals(WallpaperStudioComposer.Mode.STUDIO, WallpaperStudioComposer.Mode.fromId("neon"))
        assertEquals(WallpaperStudioComposer.Mode.LITE, WallpaperStudioComposer.Mode.fromId("lite"))
        // With no mode stored, the default is STUDIO.
        assertEquals(WallpaperStudioComposer.Mode.STUDIO, WallpaperStudioComposer.getMode(ctx))
    }
}
