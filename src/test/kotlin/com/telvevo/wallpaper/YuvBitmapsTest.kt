/*
 * Checks that YuvBitmaps.fromImage turns a YUV_420_888 Image into a Bitmap of the right colours,
 * shrinks it so its longer side is at most the second argument, and returns null for any other
 * format. FakeImage builds its planes from a per-pixel function, with padded rows and one
 * interleaved chroma buffer. The expected colours therefore come out only if the conversion reads
 * the row and pixel strides the planes report, not packed planes.
 */
package com.telvevo.wallpaper

import android.graphics.Color
import android.graphics.ImageFormat
import android.media.Image
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class YuvBitmapsTest {

    /** A YUV_420_888 frame whose U and V share one interleaved buffer (pixel stride 2), as decoders give. */
    private class FakeImage(
        private val w: Int,
        private val h: Int,
        private val fmt: Int = ImageFormat.YUV_420_888,
        yuv: (x: Int, y: Int) -> Triple<Int, Int, Int>,
    ) : Image() {
        private val planes: Array<Plane>

        init {
            // Rows are wider than the pixels need, so reading with width as the stride lands on
            // the wrong bytes. For w=4, yRow is 12 and cRow is 8, while one chroma row needs only
            // 4 bytes.
            val yRow = w + 8
            val cRow = w + 4
            val y = ByteBuffer.allocate(yRow * h)
            // The chroma row count is rounded up, so 1080 rows need 540. The extra byte gives the
            // V slice, which starts one byte later, the same length as U.
            val uv = ByteBuffer.allocate(cRow * ((h + 1) / 2) + 1)
            for (py in 0 until h) for (px in 0 until w) {
                val (yy, u, v) = yuv(px, py)
                y.put(py * yRow + px, yy.toByte())
                // Each 2x2 block shares one U/V pair, and later pixels overwrite it, so the last
                // pixel written in a block sets that block's chroma.
                uv.put((py / 2) * cRow + (px / 2) * 2, u.toByte())
                uv.put((py / 2) * cRow + (px / 2) * 2 + 1, v.toByte())
            }
            // V is a view of the same bytes shifted by one, so U sits at even offsets and V at odd
            // ones, each with pixel stride 2.
            val vBuf = uv.duplicate().apply { position(1) }.slice()
            planes = arrayOf(plane(y, yRow, 1), plane(uv, cRow, 2), plane(vBuf, cRow, 2))
        }

        private fun plane(buf: ByteBuffer, row: Int, pix: Int) = object : Plane() {
            override fun getRowStride() = row
            override fun getPixelStride() = pix
            override fun getBuffer() = buf
        }

        override fun getFormat() = fmt
        override fun getWidth() = w
        override fun getHeight() = h
        override fun getTimestamp() = 0L
        override fun getPlanes() = planes
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun close() {}
    }

    @Test
    fun knownYuvValuesGiveTheirColours() {
        // Left half red, right half white, bottom row black.
        val image = FakeImage(4, 4) { x, y ->
            when {
                // The black region is rows 2 and 3, which line up with the second chroma row. Y 16
                // with neutral chroma 128 is video-range black and Y 235 is white.
                y >= 2 -> Triple(16, 128, 128)
                x < 2 -> Triple(81, 90, 240)
                else -> Triple(235, 128, 128)
            }
        }
        val bmp = YuvBitmaps.fromImage(image, 960)!!
        assertEquals(4, bmp.width)
        assertEquals(4, bmp.height)
        val red = bmp.getPixel(0, 0)
        // The bounds are loose because the converted red and white need not land exactly on 255
        // and 0.
        assertTrue(Color.red(red) > 240 && Color.green(red) < 15 && Color.blue(red) < 15)
        val white = bmp.getPixel(3, 1)
        assertTrue(Color.red(white) > 250 && Color.green(white) > 250 && Color.blue(white) > 250)
        assertEquals(Color.BLACK, bmp.getPixel(1, 3))
    }

    @Test
    fun largeFrameComesBackNoLongerThanMaxSide() {
        // The scale is 960/1920 = 0.5, so 1920x1080 becomes 960x540 and keeps its aspect ratio.
        val bmp = YuvBitmaps.fromImage(FakeImage(1920, 1080) { _, _ -> Triple(128, 128, 128) }, 960)!!
        assertEquals(960, bmp.width)
        assertEquals(540, bmp.height)
    }

    @Test
    fun otherFormatsGiveNull() {
        assertNull(YuvBitmaps.fromImage(FakeImage(4, 4, ImageFormat.JPEG) { _, _ -> Triple(0, 0, 0) }, 960))
    }
}
