/*
 * Composes a wallpaper frame on a Canvas: a photo scaled to cover the screen and color-graded by
 * an atmosphere bucket, a cached half-resolution tint overlay, optional moving weather particles,
 * and a HUD card with temperature, city, conditions and a clock. The bucket comes from the current
 * WeatherSnapshot plus the local hour, and the same snapshot feeds the particles and HUD text.
 * refreshWeatherIfNeeded replaces that snapshot through a reverse-geocode call and a forecast
 * call, then persists it to the SharedPreferences that also seed it at construction. Every
 * drawStudioScene call mutates shared instance state: the overlay cache, the particle array and
 * the paints.
 */
package com.telvevo.wallpaper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.sin
import kotlin.random.Random
import org.json.JSONObject

/**
 * Live Sky Studio: photo base with a time/weather color grade, tinted overlay,
 * weather particles and a weather HUD card.
 * Modes: STUDIO · LITE · CLASSIC.
 */
class WallpaperStudioComposer(private val appContext: Context) {

    companion object {
        private const val TAG = "WGStudio"
        /**
         * One preferences file holds the studio mode, the cached weather fields and the last
         * resolved city name.
         */
        private const val PREFS = "wg_wallpaper_studio"
        private const val KEY_CITY = "city_name"
        private const val KEY_MODE = "studio_mode"
        private const val PARTICLE_COUNT = 28
        /**
         * Weather data counts as fresh for 20 minutes, which is 1,200,000 ms.
         */
        private const val WEATHER_TTL_MS = 20 * 60 * 1000L

        /**
         * Bucket ids pick both the color matrix and the overlay tint, and overlayBucket compares
         * against them to decide whether the cached overlay is still valid.
         */
        private const val BUCKET_DAY = 0
        private const val BUCKET_DAWN = 1
        private const val BUCKET_SUNSET = 2
        private const val BUCKET_STORM = 3
        private const val BUCKET_SNOW = 4
        private const val BUCKET_NIGHT = 5

        /**
         * Reads the stored id and hands it to Mode.fromId. A missing key defaults to "studio", and
         * an unrecognized value also resolves to STUDIO.
         */
        fun getMode(context: Context): Mode {
            val raw = context.applicationContext
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_MODE, Mode.STUDIO.id)
            return Mode.fromId(raw)
        }

        /**
         * apply() writes to disk in the background, but SharedPreferences updates its in-memory
         * copy at once, so an immediate getMode already sees the new mode.
         */
        fun setMode(context: Context, mode: Mode) {
            context.applicationContext
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_MODE, mode.id)
                .apply()
        }
    }

    /**
     * The id strings are the persisted values. Changing one makes stored prefs unreadable, and
     * they fall back to STUDIO.
     */
    enum class Mode(val id: String) {
        STUDIO("studio"),
        LITE("lite"),
        CLASSIC("classic");

        companion object {
            /**
             * A null or unknown id yields STUDIO instead of throwing.
             */
            fun fromId(raw: String?): Mode =
                entries.firstOrNull { it.id == raw } ?: STUDIO
        }
    }

    /**
     * The defaults are the first-run values. An updatedAt of 0 marks a snapshot that was never
     * fetched and forces the next refresh.
     */
    data class WeatherSnapshot(
        val city: String = "Denver",
        val tempF: Int = 68,
        val feelsF: Int = 66,
        val windMph: Int = 5,
        val weatherCode: Int = 1,
        val isDay: Boolean = true,
        val updatedAt: Long = 0L
    )

    /**
     * Loaded from prefs during construction. It only changes when a refresh succeeds.
     */
    private var weather: WeatherSnapshot = loadCachedWeather()
    /**
     * The overlay cache is reused only while width, height and bucket all match the request.
     */
    private var overlayCache: Bitmap? = null
    private var overlayW = 0
    private var overlayH = 0
    private var overlayBucket = -1

    /**
     * This paint's color filter is set for the photo draw and cleared right after it, once per
     * frame.
     */
    private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    /**
     * These rects are reused every frame so drawing allocates no new rect objects.
     */
    private val srcRect = Rect()
    private val dstRect = RectF()
    private val cardRect = RectF()
    private val pillRect = RectF()

    private val cardBgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xBD0B151C.toInt()
        style = Paint.Style.FILL
    }
    private val cardBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0x4DE8C47A.toInt()
        style = Paint.Style.STROKE
        strokeWidth = 2f
    }
    private val pillBgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0x33E8C47A.toInt()
        style = Paint.Style.FILL
    }
    private val liveDotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF5CE1A6.toInt()
        style = Paint.Style.FILL
    }
    private val tempPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt()
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }
    private val cityPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt()
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }
    private val metaPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFD9E4EC.toInt()
    }
    private val goldPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFE8C47A.toInt()
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }
    private val watermarkPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0x8CE8C47A.toInt()
        typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        letterSpacing = 0.12f
    }
    private val particlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt()
        strokeCap = Paint.Cap.ROUND
    }

    /**
     * Baseline for the particle time step. It is updated only when particles are drawn.
     */
    private var lastAnimMs: Long = System.currentTimeMillis()
    /**
     * Five floats per particle: x and y as screen fractions, speed in [0.35, 1.2), size in [0.5,
     * 1.6) and phase in [0, 6.28).
     */
    private val particles = FloatArray(PARTICLE_COUNT * 5).also { arr ->
        val rnd = Random(42)
        for (i in 0 until PARTICLE_COUNT) {
            val base = i * 5
            arr[base] = rnd.nextFloat()
            arr[base + 1] = rnd.nextFloat()
            arr[base + 2] = 0.35f + rnd.nextFloat() * 0.85f
            arr[base + 3] = 0.5f + rnd.nextFloat() * 1.1f
            arr[base + 4] = rnd.nextFloat() * 6.28f
        }
    }

    /**
     * A 24-hour clock in the default locale. SimpleDateFormat holds mutable state, so this shared
     * instance should stay on one thread.
     */
    private val clockFmt = SimpleDateFormat("HH:mm", Locale.getDefault())

    /**
     * Re-reads preferences on every call, so a mode changed elsewhere shows up immediately.
     */
    fun currentMode(): Mode = getMode(appContext)

    /**
     * Zeroing the size makes the next ensureOverlayBitmap call miss the cache and rebuild.
     * overlayBucket can stay stale because the size check already fails.
     */
    fun recycle() {
        overlayCache?.recycle()
        overlayCache = null
        overlayW = 0
        overlayH = 0
    }

    /** Refreshes the cached weather when stale or forced; performs network I/O. */
    fun refreshWeatherIfNeeded(force: Boolean = false): Boolean {
        val now = System.currentTimeMillis()
        // Example: fetched 5 minutes ago and not forced, so 300,000 < 1,200,000 and the call
        // returns false without network I/O. Android forbids network calls on the main thread, so
        // callers must run this off it.
        if (!force && weather.updatedAt > 0L && now - weather.updatedAt < WEATHER_TTL_MS) return false
        return try {
            val (lat, lon, fallbackCity) = resolveCoords()
            // A failed city lookup does not abort the refresh. It falls back to the stored or
            // default city name.
            val city = fetchCityName(lat, lon) ?: fallbackCity
            // Fahrenheit and mph are requested so the returned numbers map directly onto tempF and
            // windMph.
            val url = "https://api.open-meteo.com/v1/forecast?latitude=$lat&longitude=$lon" +
                "&current=temperature_2m,apparent_temperature,weather_code,wind_speed_10m,is_day" +
                "&temperature_unit=fahrenheit&wind_speed_unit=mph"
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10000
                readTimeout = 10000
                setRequestProperty("Accept", "application/json")
            }
            try {
                // This return leaves the whole function with false, and the finally block still
                // disconnects.
                if (conn.responseCode !in 200..299) return false
                val raw = conn.inputStream.bufferedReader().use { it.readText() }
                // Without a "current" object the old snapshot stays untouched.
                val curr = JSONObject(raw).optJSONObject("current") ?: return false
                // Missing fields take fixed defaults, and toInt truncates toward zero, so 71.9
                // becomes 71 and -3.7 becomes -3.
                val snap = WeatherSnapshot(
                    city = city,
                    tempF = curr.optDouble("temperature_2m", 68.0).toInt(),
                    feelsF = curr.optDouble("apparent_temperature", 66.0).toInt(),
                    windMph = curr.optDouble("wind_speed_10m", 4.0).toInt(),
                    weatherCode = curr.optInt("weather_code", 1),
                    isDay = curr.optInt("is_day", 1) == 1,
                    updatedAt = now
                )
                // The in-memory snapshot is swapped first, so the next frame uses it even before
                // the prefs write lands.
                weather = snap
                saveCachedWeather(snap)
                true
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            Log.w(TAG, "weather refresh failed: ${e.message}")
            false
        }
    }

    /** Draws the graded photo, the tinted overlay, optional particles and the HUD. */
    fun drawStudioScene(
        canvas: Canvas,
        bmp: Bitmap?,
        adBottomPx: Float,
        animateParticles: Boolean
    ) {
        val cw = canvas.width.toFloat()
        val ch = canvas.height.toFloat()
        // A zero-sized canvas draws nothing, and no state is touched.
        if (cw <= 0f || ch <= 0f) return

        // The bucket is computed once per frame so the photo grade and the overlay tint always
        // agree.
        val bucket = currentAtmosphereBucket()
        bitmapPaint.colorFilter = colorFilterForBucket(bucket)

        // A missing or recycled photo is skipped, but the overlay, particles and HUD still draw.
        if (bmp != null && !bmp.isRecycled && bmp.width > 0 && bmp.height > 0) {
            // Center-crop cover scale plus 5.5% extra. Example: 1080x2340 canvas with a 1000x1000
            // photo gives max(1.08, 2.34) * 1.055 = 2.4687, so the drawn size is 2468.7 square.
            val s = maxOf(cw / bmp.width, ch / bmp.height) * 1.055f
            val dw = bmp.width * s
            val dh = bmp.height * s
            val dx = (cw - dw) * 0.5f
            // 44% of the vertical overflow is cut from the top and 56% from the bottom. In the
            // example, dy = (2340 - 2468.7) * 0.44 ≈ -56.6.
            val dy = (ch - dh) * 0.44f
            srcRect.set(0, 0, bmp.width, bmp.height)
            dstRect.set(dx, dy, dx + dw, dy + dh)
            canvas.drawBitmap(bmp, srcRect, dstRect, bitmapPaint)
        }
        // Cleared so the grade does not stay on the shared paint.
        bitmapPaint.colorFilter = null

        // The overlay already matches the canvas size, so it is drawn unscaled at the origin.
        ensureOverlayBitmap(canvas.width, canvas.height, bucket)?.let { overlay ->
            if (!overlay.isRecycled) canvas.drawBitmap(overlay, 0f, 0f, null)
        }

        // While animation is off, positions freeze. The next animated frame's step is capped by
        // the 120 ms clamp.
        if (animateParticles) drawWeatherParticles(canvas, cw, ch)
        drawWeatherHud(canvas, cw, ch, adBottomPx)
    }

    /**
     * Order matters. Night overrides every weather code, snow is tested before storm, and only
     * clear or cloudy daytime codes consult the clock. Example: day, code 3, 18:00 gives SUNSET.
     */
    private fun currentAtmosphereBucket(): Int {
        val code = weather.weatherCode
        if (!weather.isDay) return BUCKET_NIGHT
        if (code in 71..77 || code in 85..86) return BUCKET_SNOW
        if (code in 51..67 || code in 80..82 || code >= 95) return BUCKET_STORM
        // Uses the device's local hour, not the forecast location's time.
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        return when {
            hour in 5..8 -> BUCKET_DAWN
            hour in 17..20 -> BUCKET_SUNSET
            else -> BUCKET_DAY
        }
    }

    /**
     * Each ColorMatrix row computes one output channel from R, G, B, A plus a constant offset. A
     * new filter object is built on every call.
     */
    private fun colorFilterForBucket(bucket: Int): ColorMatrixColorFilter {
        val matrix = when (bucket) {
            BUCKET_NIGHT -> ColorMatrix(
                floatArrayOf(
                    0.74f, 0.04f, 0.06f, 0f, -12f,
                    0.02f, 0.80f, 0.06f, 0f, -8f,
                    0.04f, 0.08f, 0.98f, 0f, 6f,
                    0f, 0f, 0f, 1f, 0f
                )
            )
            BUCKET_STORM -> ColorMatrix(
                floatArrayOf(
                    0.86f, 0.05f, 0.06f, 0f, -6f,
                    0.03f, 0.94f, 0.06f, 0f, -2f,
                    0.04f, 0.06f, 1.08f, 0f, 8f,
                    0f, 0f, 0f, 1f, 0f
                )
            )
            BUCKET_SNOW -> ColorMatrix(
                floatArrayOf(
                    0.95f, 0.03f, 0.04f, 0f, 4f,
                    0.02f, 1.01f, 0.04f, 0f, 6f,
                    0.02f, 0.05f, 1.10f, 0f, 12f,
                    0f, 0f, 0f, 1f, 0f
                )
            )
            BUCKET_SUNSET -> ColorMatrix(
                floatArrayOf(
                    1.12f, 0.04f, 0.00f, 0f, 10f,
                    0.02f, 1.00f, 0.00f, 0f, 2f,
                    0.00f, 0.01f, 0.88f, 0f, -8f,
                    0f, 0f, 0f, 1f, 0f
                )
            )
            BUCKET_DAWN -> ColorMatrix(
                floatArrayOf(
                    1.08f, 0.03f, 0.00f, 0f, 8f,
                    0.01f, 1.02f, 0.01f, 0f, 3f,
                    0.00f, 0.02f, 0.94f, 0f, -4f,
                    0f, 0f, 0f, 1f, 0f
                )
            )
            else -> ColorMatrix(
                floatArrayOf(
                    1.04f, 0.02f, 0.00f, 0f, 2f,
                    0.01f, 1.03f, 0.01f, 0f, 2f,
                    0.00f, 0.02f, 1.02f, 0f, 0f,
                    0f, 0f, 0f, 1f, 0f
                )
            )
        }
        return ColorMatrixColorFilter(matrix)
    }

    private fun ensureOverlayBitmap(w: Int, h: Int, bucket: Int): Bitmap? {
        if (w <= 0 || h <= 0) return null
        val existing = overlayCache
        // Cache hit only when the bitmap is alive and size and bucket match. A bucket change, such
        // as the hour moving into 17, triggers a rebuild.
        if (existing != null && !existing.isRecycled && overlayW == w && overlayH == h && overlayBucket == bucket) {
            return existing
        }
        return try {
            // The old bitmap is freed before allocating the new one, so at most one overlay is
            // held at a time.
            existing?.recycle()
            // Half-res overlay, scaled up to full screen
            val ow = (w / 2).coerceAtLeast(240)
            val oh = (h / 2).coerceAtLeast(420)
            val out = Bitmap.createBitmap(ow, oh, Bitmap.Config.ARGB_8888)
            val c = Canvas(out)
            val fw = ow.toFloat()
            val fh = oh.toFloat()

            // Snow and day share the default top tint.
            val topTint = when (bucket) {
                BUCKET_DAWN -> 0x55241914.toInt()
                BUCKET_SUNSET -> 0x662B160D.toInt()
                BUCKET_STORM -> 0x770B1822.toInt()
                BUCKET_NIGHT -> 0x88071018.toInt()
                else -> 0x520B1720
            }
            val bottom = 0x8C081219.toInt()
            // Vertical gradient from the bucket tint at the top to a fixed darker bottom, with
            // near-transparent stops at 32% and 72%.
            val gradPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                shader = LinearGradient(
                    0f, 0f, 0f, fh,
                    intArrayOf(topTint, 0x100B151C, 0x220B151C, bottom),
                    floatArrayOf(0f, 0.32f, 0.72f, 1f),
                    Shader.TileMode.CLAMP
                )
            }
            c.drawRect(0f, 0f, fw, fh, gradPaint)

            val vignette = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                // The vignette is centered slightly above middle, and its radius is 72% of the
                // longer side, so corners darken most.
                shader = RadialGradient(
                    fw * 0.5f, fh * 0.46f, maxOf(fw, fh) * 0.72f,
                    intArrayOf(0x00000000, 0x1F050B10, 0x6B04090D),
                    floatArrayOf(0f, 0.68f, 1f),
                    Shader.TileMode.CLAMP
                )
            }
            c.drawRect(0f, 0f, fw, fh, vignette)

            val frame = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = 0x36E8C47A
                style = Paint.Style.STROKE
                strokeWidth = maxOf(1.2f, fw * 0.003f)
            }
            // The frame's vertical inset is 1.4 times the horizontal one, and everything scales
            // with overlay width.
            val inset = fw * 0.028f
            val insetY = inset * 1.4f
            c.drawRoundRect(RectF(inset, insetY, fw - inset, fh - insetY), fw * 0.045f, fw * 0.045f, frame)

            // createScaledBitmap returns the same bitmap when sizes already match, for example a
            // 240x420 canvas. Recycling then would destroy the cached overlay, hence the identity
            // check.
            Bitmap.createScaledBitmap(out, w, h, true).also { scaled ->
                if (scaled != out) out.recycle()
                overlayCache = scaled
                overlayW = w
                overlayH = h
                overlayBucket = bucket
            }
        } catch (e: Exception) {
            null
        }
    }

    private fun drawWeatherParticles(canvas: Canvas, cw: Float, ch: Float) {
        val now = System.currentTimeMillis()
        // Frame time is clamped to 16–120 ms, so a long pause moves particles at most 0.12 s
        // worth.
        val dt = ((now - lastAnimMs).coerceIn(16L, 120L)) / 1000f
        lastAnimMs = now
        val code = weather.weatherCode
        // Same code classes as the bucket, but not gated by isDay, so rain or snow particles also
        // appear at night.
        val isRain = code in 51..67 || code in 80..82 || code >= 95
        val isSnow = code in 71..77 || code in 85..86
        // Density converts dp-based sizes to pixels.
        val density = appContext.resources.displayMetrics.density

        for (i in 0 until PARTICLE_COUNT) {
            val base = i * 5
            var x = particles[base]
            var y = particles[base + 1]
            val speed = particles[base + 2]
            val size = particles[base + 3]
            val phase = particles[base + 4]

            when {
                isRain -> {
                    // Rain falls 0.71 to 1.09 screen heights per second, depending on speed, with
                    // a slight leftward drift.
                    y += dt * (0.55f + speed * 0.45f)
                    x += dt * -0.09f
                    // A drop that leaves the bottom respawns just above the top, shifted sideways.
                    // Example: x = 0.8 becomes 2.17 % 1 = 0.17.
                    if (y > 1.05f) { y = -0.04f; x = (x + 1.37f) % 1f }
                    if (x < -0.05f) x += 1.05f
                    particlePaint.color = 0x5CD6ECFF.toInt()
                    // Stroke width is held between 1.2 and 3.6 px whatever the density.
                    particlePaint.strokeWidth = (1.3f * density * size).coerceIn(1.2f, 3.6f)
                    val sx = x * cw
                    val sy = y * ch
                    val tail = (18f + size * 14f) * density
                    canvas.drawLine(sx, sy, sx - tail * 0.18f, sy + tail, particlePaint)
                }
                isSnow -> {
                    y += dt * (0.06f + speed * 0.06f)
                    // Snow sways on a sine of wall-clock time. Each particle's phase keeps flakes
                    // from moving in sync.
                    x += dt * (sin(now * 0.0012 + phase).toFloat() * 0.025f)
                    if (y > 1.03f) { y = -0.02f; x = (x + 0.61f) % 1f }
                    if (x < 0f) x += 1f
                    // Snow and the default motes wrap on both sides, so x stays within [0, 1].
                    if (x > 1f) x -= 1f
                    particlePaint.color = 0x78FFFFFF.toInt()
                    canvas.drawCircle(x * cw, y * ch, (2.2f + size * 2f) * density, particlePaint)
                }
                else -> {
                    // Without rain or snow, particles rise slowly and respawn at the bottom once
                    // past the top.
                    y -= dt * (0.012f + speed * 0.014f)
                    x += dt * (sin(now * 0.0008 + phase).toFloat() * 0.008f)
                    if (y < -0.03f) { y = 1.02f; x = (x + 0.43f) % 1f }
                    if (x < 0f) x += 1f
                    if (x > 1f) x -= 1f
                    particlePaint.color = if (weather.isDay) 0x30FFE6A8 else 0x42D8EBFF
                    canvas.drawCircle(x * cw, y * ch, (1.8f + size * 2.4f) * density, particlePaint)
                }
            }

            // Only position is written back. Speed, size and phase never change.
            particles[base] = x
            particles[base + 1] = y
        }
    }

    private fun drawWeatherHud(canvas: Canvas, cw: Float, ch: Float, adBottomPx: Float) {
        val density = appContext.resources.displayMetrics.density
        // The HUD switches strings to Spanish when the UI language code starts with "es".
        val es = OfferAlerts.uiLang(appContext).startsWith("es")
        val margin = cw * 0.055f
        // The card sits 10 dp below the ad when its bottom edge is known, otherwise 42 dp from the
        // top.
        val top = if (adBottomPx > 0f) adBottomPx + 10f * density else 42f * density
        // Card height is 8.6% of the screen, clamped to 62–84 dp. Example: 2340 px at density 2.75
        // gives 201.2 px, inside [170.5, 231].
        val cardH = (ch * 0.086f).coerceIn(62f * density, 84f * density)
        val radius = 18f * density

        cardRect.set(margin, top, cw - margin, top + cardH)
        cardBorderPaint.strokeWidth = (1.2f * density).coerceAtLeast(1.5f)
        canvas.drawRoundRect(cardRect, radius, radius, cardBgPaint)
        canvas.drawRoundRect(cardRect, radius, radius, cardBorderPaint)

        tempPaint.textSize = cardH * 0.48f
        val tempStr = "${weather.tempF}°"
        val tempX = cardRect.left + 14f * density
        canvas.drawText(tempStr, tempX, cardRect.top + cardH * 0.66f, tempPaint)
        // The x position after the temperature anchors the live dot, the city name and the meta
        // line.
        val afterTemp = tempX + tempPaint.measureText(tempStr) + 12f * density

        cityPaint.textSize = cardH * 0.25f
        val dot = 3.6f * density
        val cityY = cardRect.top + cardH * 0.41f
        canvas.drawCircle(afterTemp + dot, cityY - dot * 1.4f, dot, liveDotPaint)
        // The city name is cut to 20 characters to stay inside the card.
        canvas.drawText(weather.city.take(20), afterTemp + dot * 3.2f, cityY, cityPaint)

        metaPaint.textSize = cardH * 0.20f
        val meta = "${weatherLabel(weather.weatherCode, weather.isDay, es)} · " +
            "${if (es) "Sens." else "Feels"} ${weather.feelsF}° · ${weather.windMph} mph"
        // The meta line is cut to 38 characters, which may clip the wind value.
        canvas.drawText(meta.take(38), afterTemp, cardRect.top + cardH * 0.74f, metaPaint)

        goldPaint.textSize = cardH * 0.17f
        val clock = "WG · ${clockFmt.format(Date())}"
        val pillPad = 8f * density
        val pillW = goldPaint.measureText(clock) + pillPad * 2f
        val pillH = cardH * 0.34f
        val pillX = cardRect.right - pillW - 12f * density
        val pillY = cardRect.top + (cardH - pillH) * 0.5f
        // The clock pill is drawn only when at least 60 dp separate it from the text column.
        if (pillX > afterTemp + 60f * density) {
            pillRect.set(pillX, pillY, pillX + pillW, pillY + pillH)
            canvas.drawRoundRect(pillRect, pillH * 0.5f, pillH * 0.5f, pillBgPaint)
            canvas.drawText(clock, pillX + pillPad, pillY + pillH * 0.70f, goldPaint)
        }

        // The clamp is in pixels, not dp. At density 2.75, 26.1 px is capped to 24.
        watermarkPaint.textSize = (9.5f * density).coerceIn(11f, 24f)
        val wm = "WEATHER GENIUS · LIVE SKY STUDIO"
        canvas.drawText(
            wm,
            (cw - watermarkPaint.measureText(wm)) * 0.5f,
            ch - 22f * density,
            watermarkPaint
        )
    }

    /**
     * Maps the forecast's weather codes to short labels. Codes outside the listed ranges, such as
     * 4–44, get the generic label.
     */
    private fun weatherLabel(code: Int, isDay: Boolean, es: Boolean): String = when (code) {
        0 -> if (es) (if (isDay) "Despejado" else "Noche clara") else if (isDay) "Clear" else "Clear night"
        in 1..2 -> if (es) "Parcial nublado" else "Partly cloudy"
        3 -> if (es) "Nublado" else "Cloudy"
        in 45..48 -> if (es) "Niebla" else "Fog"
        in 51..57 -> if (es) "Llovizna" else "Drizzle"
        in 61..67, in 80..82 -> if (es) "Lluvia" else "Rain"
        in 71..77, in 85..86 -> if (es) "Nieve" else "Snow"
        in 95..Int.MAX_VALUE -> if (es) "Tormenta" else "Storm"
        else -> if (es) "Cielo vivo" else "Live sky"
    }

    private fun resolveCoords(): Triple<Double, Double, String> {
        val prefs = appContext.getSharedPreferences("wg_offers", Context.MODE_PRIVATE)
        // Coordinates are stored as strings in another preferences file, and unparsable values
        // become null.
        val lat = prefs.getString("user_lat", null)?.toDoubleOrNull()
        val lon = prefs.getString("user_lon", null)?.toDoubleOrNull()
        if (lat != null && lon != null &&
            !lat.isInfinite() && !lat.isNaN() &&
            !lon.isInfinite() && !lon.isNaN() &&
            (abs(lat) >= 0.05 || abs(lon) >= 0.05)
        ) {
            // The fallback name is the last saved city, which a successful refresh keeps updated.
            val city = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_CITY, "Denver") ?: "Denver"
            return Triple(lat, lon, city)
        }
        // Default coordinates are used whenever the stored pair is missing or rejected.
        return Triple(39.7392, -104.9903, "Denver")
    }

    /**
     * Returns null on any HTTP error, exception or blank result, so the caller falls back to its
     * own name.
     */
    private fun fetchCityName(lat: Double, lon: Double): String? {
        return try {
            // The city name is requested in Spanish or English to match the UI.
            val lang = if (OfferAlerts.uiLang(appContext).startsWith("es")) "es" else "en"
            val url = "https://api.bigdatacloud.net/data/reverse-geocode-client" +
                "?latitude=$lat&longitude=$lon&localityLanguage=$lang"
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 7000
                readTimeout = 7000
                setRequestProperty("Accept", "application/json")
            }
            try {
                if (conn.responseCode !in 200..299) return null
                val raw = conn.inputStream.bufferedReader().use { it.readText() }
                val obj = JSONObject(raw)
                // "city" is preferred, and "locality" is used when the city is blank.
                val city = obj.optString("city").ifBlank { obj.optString("locality") }
                city.ifBlank { null }
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Keys and defaults must stay in step with saveCachedWeather, or values silently reset to the
     * defaults.
     */
    private fun loadCachedWeather(): WeatherSnapshot {
        val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return WeatherSnapshot(
            city = prefs.getString(KEY_CITY, "Denver") ?: "Denver",
            tempF = prefs.getInt("temp_f", 68),
            feelsF = prefs.getInt("feels_f", 66),
            windMph = prefs.getInt("wind_mph", 5),
            weatherCode = prefs.getInt("wcode", 1),
            isDay = prefs.getBoolean("is_day", true),
            updatedAt = prefs.getLong("updated_at", 0L)
        )
    }

    /**
     * All fields go in one edit, so one apply persists them together.
     */
    private fun saveCachedWeather(snap: WeatherSnapshot) {
        appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_CITY, snap.city)
            .putInt("temp_f", snap.tempF)
            .putInt("feels_f", snap.feelsF)
            .putInt("wind_mph", snap.windMph)
            .putInt("wcode", snap.weatherCode)
            .putBoolean("is_day", snap.isDay)
            .putLong("updated_at", snap.updatedAt)
            .apply()
    }
}
