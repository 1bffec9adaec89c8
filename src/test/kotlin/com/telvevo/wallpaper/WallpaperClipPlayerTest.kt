/*
 * Tests WallpaperClipPlayer's end states through the callbacks it receives, which are recorded as
 * strings in calls. The executor runs tasks on the calling thread, so start returns only after
 * decoding ends and the list can be checked right after. Each test either registers a 64x64 AVC
 * track for the clip's path or registers none, which selects the done path or the error path.
 */
package com.telvevo.wallpaper

import android.media.MediaFormat
import java.io.File
import java.util.concurrent.Executor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/**
 * Robolectric's MediaExtractor knows only the tracks a test registers, and its decoder renders no
 * images to the ImageReader, so no frame reaches onFrame here; decoding itself runs to its end.
 */
@RunWith(RobolectricTestRunner::class)
class WallpaperClipPlayerTest {
    /**
     * Resolved from the test's working directory; its absolute path is also the key the registered
     * track is stored under.
     */
    private val clip = File("stubs/data/media/sky/denver-dawn.mp4")
    private val calls = mutableListOf<String>()
    private val inline = Executor { it.run() }

    private fun player() = WallpaperClipPlayer(
        clip,
        onFrame = { calls += "frame"; it.recycle() },
        onDone = { calls += "done" },
        onError = { calls += "error $it" },
    )

    private fun registerVideoTrack() = ShadowMediaExtractor.addTrack(
        DataSource.toDataSource(clip.absolutePath),
        MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 64),
        ByteArray(4096) { it.toByte() },
    )

    @Test
    fun decodesAVideoTrackToItsEnd() {
        registerVideoTrack()
        player().start(inline)
        assertEquals(listOf("done"), calls)
    }

    @Test
    fun fileWithoutVideoTrackEndsInErrorNeverDone() {
        player().start(inline)
        // Without a registered track, the player reports the error and never calls onDone.
        assertEquals(listOf("error no video track"), calls)
    }

    @Test
    fun stoppedPlayerCallsNothing() {
        // Calling stop before start silences the player, both without a track here and with one
        // below.
        player().apply { stop() }.start(inline)
        registerVideoTrack()
        player().apply { stop() }.start(inline)
        assertEquals(emptyList<String>(), calls)
    }
}
