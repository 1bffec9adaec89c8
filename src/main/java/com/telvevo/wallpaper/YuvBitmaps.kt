/*
 * Converts a decoded YUV_420_888 Image into an ARGB_8888 Bitmap in one pass. It takes the nearest
 * source pixel for each output pixel, so the result fits within maxSide, and returns null on any
 * failure.
 */
package com.telvevo.wallpaper

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.media.Image

/** Turns decoded YUV_420_888 frames into ARGB_8888 bitmaps for the wallpaper. */
object YuvBitmaps {

    /**
     * Converts [image] (BT.601, video range) honouring each plane's row and pixel stride, sampled
     * down so the longest side is at most [maxSide]. Null when the image cannot be converted.
     */
    fun fromImage(image: Image, maxSide: Int): Bitmap? {
        return try {
            if (image.format != ImageFormat.YUV_420_888 || maxSide <= 0) return null
            val planes = image.planes
            if (planes.size < 3) return null
            val w = image.width
            val h = image.height
            if (w <= 0 || h <= 0) return null
            // Scale never exceeds 1, so small images are not enlarged; a 1920x1080 frame with
            // maxSide 480 gives scale 0.25, ow 480 and oh 270.
            val scale = minOf(1f, maxSide.toFloat() / maxOf(w, h))
            val ow = (w * scale).toInt().coerceIn(1, maxSide)
            val oh = (h * scale).toInt().coerceIn(1, maxSide)
            val yBuf = planes[0].buffer
            val uBuf = planes[1].buffer
            val vBuf = planes[2].buffer
            val yRow = planes[0].rowStride
            val yPix = planes[0].pixelStride
            val uRow = planes[1].rowStride
            val uPix = planes[1].pixelStride
            val vRow = planes[2].rowStride
            val vPix = planes[2].pixelStride
            val out = IntArray(ow * oh)
            for (oy in 0 until oh) {
                // Maps each output row back to its nearest source row: with h 1080 and oh 270,
                // output row 3 reads source row 12.
                val sy = oy * h / oh
                for (ox in 0 until ow) {
                    val sx = ox * w / ow
                    // Video-range luma starts at 16 and is stretched by 1.164: Y 235 gives 254.9,
                    // which truncates to 254, and Y 16 with U and V at 128 gives black.
                    val y = 1.164f * ((yBuf.get(sy * yRow + sx * yPix).toInt() and 0xFF) - 16)
                    // In 4:2:0 each chroma sample covers a 2x2 block, so source coordinates are
                    // halved before that plane's own strides are applied.
                    val u = (uBuf.get((sy / 2) * uRow + (sx / 2) * uPix).toInt() and 0xFF) - 128
                    val v = (vBuf.get((sy / 2) * vRow + (sx / 2) * vPix).toInt() and 0xFF) - 128
                    val r = (y + 1.596f * v).toInt().coerceIn(0, 255)
                    val g = (y - 0.813f * v - 0.391f * u).toInt().coerceIn(0, 255)
                    val b = (y + 2.018f * u).toInt().coerceIn(0, 255)
                    out[oy * ow + ox] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
                }
            }
            Bitmap.createBitmap(out, ow, oh, Bitmap.Config.ARGB_8888)
        } catch (_: Exception) {
            null
        }
    }
}
