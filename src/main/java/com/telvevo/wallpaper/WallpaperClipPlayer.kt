/*
 * Plays the first video track of a file by decoding it with MediaCodec onto an ImageReader surface
 * and passing scaled Bitmaps to onFrame. start() runs the whole decode loop on the given executor.
 * Frames come back on a separate HandlerThread through the ImageReader listener, which rate-limits
 * them and converts them with YuvBitmaps. The loop paces output by comparing presentation
 * timestamps with wall-clock time since playback began. Both threads share the running flag:
 * stop() clears it to end the loop and silence callbacks, and decode() clears it when finishing,
 * so a later start() skips the loop and reports nothing.
 */
package com.telvevo.wallpaper

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.media.ImageReader
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Decodifica un clip de vídeo y entrega frames al wallpaper en un hilo aparte, sincronizado por PTS.
 */
class WallpaperClipPlayer(
    private val file: File,
    private val maxFrameSide: Int = 960,
    private val canAcceptFrame: () -> Boolean = { true },
    private val onFrame: (Bitmap) -> Unit,
    private val onDone: () -> Unit,
    private val onError: (String) -> Unit,
) {
    // Starts true; onDone and onError are each guarded by it, so after stop() neither is reported.
    private val running = AtomicBoolean(true)

    fun stop() {
        running.set(false)
    }

    // Returns at once; onFrame, onDone and onError all run on other threads, never the caller's.
    fun start(io: Executor) {
        io.execute { decode() }
    }

    private fun decode() {
        var extractor: MediaExtractor? = null
        var codec: MediaCodec? = null
        var imageReader: ImageReader? = null
        var decodeThread: HandlerThread? = null
        try {
            extractor = MediaExtractor()
            extractor.setDataSource(file.absolutePath)
            val trackIndex = selectVideoTrack(extractor)
            if (trackIndex < 0) {
                // Setup errors are reported only while still running, so a stop() during setup
                // stays silent.
                if (running.get()) onError("no video track")
                return
            }
            extractor.selectTrack(trackIndex)
            val format = extractor.getTrackFormat(trackIndex)
            val mime = format.getString(MediaFormat.KEY_MIME) ?: run {
                if (running.get()) onError("no mime")
                return
            }
            // The reader takes the track's own size, the size of the decoder's output; frames are
            // scaled down to maxFrameSide only when converted.
            val width = format.getInteger(MediaFormat.KEY_WIDTH)
            val height = format.getInteger(MediaFormat.KEY_HEIGHT)

            // Image callbacks get their own looper thread, so bitmap conversion does not block the
            // dequeue loop.
            decodeThread = HandlerThread("wg-clip-frames").also { it.start() }
            val looper = decodeThread.looper
            // Read and written only inside the listener, which runs on the frame thread.
            var lastEmitNs = 0L

            // Three buffers give the decoder headroom, and acquireLatestImage drops older pending
            // images, so a slow consumer skips frames instead of stalling the codec.
            imageReader = ImageReader.newInstance(width, height, ImageFormat.YUV_420_888, 3)
            imageReader.setOnImageAvailableListener({ reader: ImageReader ->
                if (!running.get()) return@setOnImageAvailableListener
                val image = try {
                    reader.acquireLatestImage()
                } catch (_: Exception) {
                    null
                } ?: return@setOnImageAvailableListener
                try {
                    val nowNs = System.nanoTime()
                    // Drops frames that arrive within MIN_EMIT_INTERVAL_NS of the last emitted
                    // one; e.g. an image 30 ms after the previous emit is skipped, one at 60 ms
                    // passes. Skipped images still reach the finally block and are closed.
                    if (nowNs - lastEmitNs < MIN_EMIT_INTERVAL_NS) return@setOnImageAvailableListener
                    if (!canAcceptFrame()) return@setOnImageAvailableListener
                    val bitmap = YuvBitmaps.fromImage(image, maxFrameSide)
                    // If conversion failed or stop() came during it, nothing is emitted and any
                    // bitmap is recycled; on success the receiver takes the bitmap.
                    if (bitmap != null && running.get()) {
                        lastEmitNs = nowNs
                        onFrame(bitmap)
                    } else {
                        bitmap?.recycle()
                    }
                } finally {
                    try {
                        image.close()
                    } catch (_: Exception) {
                    }
                }
            }, Handler(looper))

            codec = MediaCodec.createDecoderByType(mime)
            // Output is bound to the reader's surface, so no output buffer is read here; releasing
            // with render true is what pushes each frame to the reader.
            codec.configure(format, imageReader.surface, null, 0)
            codec.start()

            val bufferInfo = MediaCodec.BufferInfo()
            // Pacing compares each frame's presentationTimeUs with the microseconds elapsed since
            // this point.
            val playbackStartUs = System.nanoTime() / 1000L
            var sawInputEos = false
            var sawOutputEos = false
            var framesDecoded = 0

            while (running.get() && !sawOutputEos) {
                if (!sawInputEos) {
                    // Input and output are polled in one loop with 12 ms timeouts, so neither side
                    // blocks the other for long.
                    val inputIndex = codec.dequeueInputBuffer(12_000L)
                    if (inputIndex >= 0) {
                        val inputBuffer = codec.getInputBuffer(inputIndex)
                        if (inputBuffer == null) {
                            // A null input buffer is queued back empty with no flags, so its index
                            // returns to the codec.
                            codec.queueInputBuffer(inputIndex, 0, 0, 0, 0)
                        } else {
                            val sampleSize = extractor.readSampleData(inputBuffer, 0)
                            // A negative size means the extractor has no more samples; the
                            // end-of-stream flag lets the decoder drain and later report EOS on
                            // output.
                            if (sampleSize < 0) {
                                codec.queueInputBuffer(
                                    inputIndex,
                                    0,
                                    0,
                                    0,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM,
                                )
                                sawInputEos = true
                            } else {
                                val presentationUs = extractor.sampleTime
                                codec.queueInputBuffer(
                                    inputIndex,
                                    0,
                                    sampleSize,
                                    presentationUs,
                                    0,
                                )
                                extractor.advance()
                            }
                        }
                    }
                }

                val outputIndex = codec.dequeueOutputBuffer(bufferInfo, 12_000L)
                if (outputIndex >= 0) {
                    val elapsedUs = System.nanoTime() / 1000L - playbackStartUs
                    val waitUs = bufferInfo.presentationTimeUs - elapsedUs
                    // E.g. a frame due at 500,000 µs with 420,000 µs elapsed sleeps 80 ms; one 300
                    // ms ahead also sleeps only 80 ms before rendering; a lead of 2 ms or less
                    // renders at once.
                    if (waitUs > 2_000L) {
                        try {
                            Thread.sleep((waitUs / 1_000L).coerceAtMost(80L))
                        } catch (_: InterruptedException) {
                            // An interrupt ends the loop; the finally block still tears everything
                            // down.
                            break
                        }
                    }
                    sawOutputEos = bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                    codec.releaseOutputBuffer(outputIndex, true)
                    framesDecoded++
                    if (sawOutputEos) break
                }
            }
            Log.d(TAG, "clip done frames=$framesDecoded file=${file.name}")
            // Reached on output EOS, after stop() or after an interrupt; onDone fires only if
            // stop() was not called.
            if (running.get()) onDone()
        } catch (error: Exception) {
            Log.e(TAG, "clip decode: ${error.message}")
            if (running.get()) onError(error.message ?: "decode")
        } finally {
            // Cleared first so the listener ignores images arriving during teardown; each release
            // has its own try so one failure does not skip the rest.
            running.set(false)
            try {
                codec?.stop()
            } catch (_: Exception) {
            }
            try {
                codec?.release()
            } catch (_: Exception) {
            }
            try {
                extractor?.release()
            } catch (_: Exception) {
            }
            try {
                imageReader?.close()
            } catch (_: Exception) {
            }
            try {
                decodeThread?.quitSafely()
            } catch (_: Exception) {
            }
        }
    }

    // Returns the index of the first track whose MIME starts with "video/", or -1; tracks without
    // a MIME are skipped.
    private fun selectVideoTrack(extractor: MediaExtractor): Int {
        for (index in 0 until extractor.trackCount) {
            val format = extractor.getTrackFormat(index)
            val mime = format.getString(MediaFormat.KEY_MIME) ?: continue
            if (mime.startsWith("video/")) return index
        }
        return -1
    }

    companion object {
        private const val TAG = "WGClip"
        /** ~19 fps máximo al escritorio durante el clip. */
        private const val MIN_EMIT_INTERVAL_NS = 52_000_000L
    }
}
