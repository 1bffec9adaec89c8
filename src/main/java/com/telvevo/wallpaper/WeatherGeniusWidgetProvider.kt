/*
 * Draws a home-screen weather card for every placed instance of this widget, using values saved in
 * shared preferences and a cached offer list. Each refresh first paints the card right away from
 * stored data. A background thread then forces a weather refresh, makes one network ad lookup only
 * when no offers are cached, and paints again. The update, enable and custom refresh callbacks and
 * the public trigger all lead into the same refresh routine. When a pending broadcast result is
 * passed in, it is finished only after the background work ends, so the broadcast stays open until
 * then.
 */
package com.telvevo.wallpaper

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.RemoteViews
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Home-screen card with current weather and a local offer; refreshes in the background on widget update and on tap refresh.
 */
class WeatherGeniusWidgetProvider : AppWidgetProvider() {
    companion object {
        /**
         * Broadcast action carried by the refresh button's intent. onReceive matches on it to
         * start a repaint.
         */
        const val ACTION_REFRESH = "com.telvevo.wallpaper.ACTION_REFRESH_WIDGET"
        private const val TAG = "WGWidget"
        /**
         * Preferences file read by both paintViews and the ad lookup for the city and weather
         * values.
         */
        private const val PREFS = "wg_wallpaper_studio"

        /**
         * Entry point for code outside a broadcast. It does nothing when no widget is placed, and
         * it passes no pending result because there is no broadcast to keep alive.
         */
        fun triggerUpdateAll(context: Context) {
            val ctx = context.applicationContext
            val mgr = AppWidgetManager.getInstance(ctx)
            val component = ComponentName(ctx, WeatherGeniusWidgetProvider::class.java)
            val ids = mgr.getAppWidgetIds(component)
            if (ids.isEmpty()) return
            refreshWidgetsAsync(ctx, pendingResult = null)
        }

        /**
         * Paints synchronously and then syncs on a worker thread. pendingResult comes from goAsync
         * when called inside a broadcast, and it must be finished exactly once on every path.
         */
        private fun refreshWidgetsAsync(appCtx: Context, pendingResult: BroadcastReceiver.PendingResult?) {
            val mgr = AppWidgetManager.getInstance(appCtx)
            val ids = mgr.getAppWidgetIds(ComponentName(appCtx, WeatherGeniusWidgetProvider::class.java))
            // Even with no widgets, a pending result from goAsync still has to be finished, or the
            // broadcast stays open until the system times it out.
            if (ids.isEmpty()) {
                try {
                    pendingResult?.finish()
                } catch (_: Exception) {
                }
                return
            }

            // The quick first paint passes no city ad, so the card shows either a cached offer or
            // the generic text until the network step finishes.
            paintViews(appCtx, mgr, ids, cityAd = null)

            thread(name = "wg-widget-sync") {
                try {
                    try {
                        WallpaperStudioComposer(appCtx).refreshWeatherIfNeeded(force = true)
                        val full = OfferAlerts.loadCached(appCtx)
                        // The ad is fetched only when the offer cache is empty. paintViews reloads
                        // the cache itself and prefers a cached offer, so a non-empty cache makes
                        // the ad unused anyway.
                        val cityAd = if (full.isEmpty()) fetchCitySpotlightAd(appCtx) else null
                        paintViews(appCtx, mgr, ids, cityAd)
                    } catch (e: Exception) {
                        Log.w(TAG, "widget sync error: ${e.message}")
                    }
                } finally {
                    try {
                        pendingResult?.finish()
                    } catch (_: Exception) {
                    }
                }
            }
        }

        /** One call to /api/ads when the phone has no saved local offers yet. */
        private fun fetchCitySpotlightAd(appCtx: Context): CityAdBrief? {
            // Any failure, such as a network error, a timeout or bad JSON, becomes null, so the
            // caller falls back to the generic promo line.
            return try {
                val sp = appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                // A missing city key falls back to "Denver", the same default that paintViews
                // shows.
                val city = sp.getString("city_name", "Denver") ?: "Denver"
                val u = URL(
                    "https://ads-api.example/api/ads?city=" +
                        URLEncoder.encode(city, "UTF-8") + "&country=US",
                )
                val conn = (u.openConnection() as HttpURLConnection).apply {
                    connectTimeout = 7000
                    readTimeout = 7000
                    setRequestProperty("Accept", "application/json")
                }
                try {
                    // A non-2xx status returns null right away, and the inner finally still
                    // disconnects.
                    if (conn.responseCode !in 200..299) return null
                    val body = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { it.readText() }
                    val root = JSONObject(body)
                    // The ad must sit under a top-level "ad" object, and a blank businessName
                    // counts as no ad at all.
                    val ad = root.optJSONObject("ad") ?: return null
                    val name = ad.optString("businessName").trim()
                    if (name.isEmpty()) return null
                    CityAdBrief(
                        name = name,
                        text = ad.optString("text").trim(),
                        link = ad.optString("link").trim(),
                    )
                } finally {
                    conn.disconnect()
                }
            } catch (_: Exception) {
                null
            }
        }

        /**
         * Builds the texts and click intents once, then applies the same view to every id. Stored
         * weather fields fall back to fixed defaults, for example 68° feels 66° with 5 mph wind
         * when nothing is saved.
         */
        private fun paintViews(appCtx: Context, mgr: AppWidgetManager, ids: IntArray, cityAd: CityAdBrief?) {
            val lang = OfferAlerts.uiLang(appCtx)
            val es = lang.startsWith("es")
            val sp = appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val city = sp.getString("city_name", "Denver") ?: "Denver"
            val temp = sp.getInt("temp_f", 68)
            val feels = sp.getInt("feels_f", 66)
            val wind = sp.getInt("wind_mph", 5)
            val cond = weatherLabel(sp.getInt("wcode", 1), sp.getBoolean("is_day", true), es)
            // Time of this paint in 24-hour form, not the time the weather data was fetched.
            val updated = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())

            val openSettings = Intent(appCtx, PreviewActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // Each PendingIntent uses its own request code so they do not replace one another.
            // FLAG_UPDATE_CURRENT refreshes an existing match instead of creating a duplicate.
            val piSettings = PendingIntent.getActivity(
                appCtx,
                81001,
                openSettings,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            val refreshIntent = Intent(appCtx, WeatherGeniusWidgetProvider::class.java).apply {
                action = ACTION_REFRESH
            }
            val piRefresh = PendingIntent.getBroadcast(
                appCtx,
                81002,
                refreshIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )

            val offers = OfferAlerts.loadCached(appCtx)
            val offerText: String
            val cta: String
            val piOffer: PendingIntent

            // Order of choice: first cached offer, then the fetched city ad, then a generic prompt
            // that opens the app.
            if (offers.isNotEmpty()) {
                val o = offers[0]
                val miles = OfferAlerts.formatMiles(appCtx, OfferAlerts.milesFromUser(appCtx, o))
                // The distance is added only when formatMiles returns non-blank text. For example,
                // name "Blue Cup" with text "10% off" and a blank distance gives "☕ Blue Cup · 10%
                // off".
                val namePart = if (miles.isNotBlank()) "${o.name} ($miles)" else o.name
                offerText = if (o.text.isNotBlank()) "☕ $namePart · ${o.text}" else "☕ $namePart"
                cta = if (es) "Ver →" else "Open →"
                val openOffer = Intent(appCtx, OffersPickActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
                piOffer = PendingIntent.getActivity(
                    appCtx,
                    81003,
                    openOffer,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
            } else if (cityAd != null) {
                offerText = if (cityAd.text.isNotBlank()) {
                    "☕ ${cityAd.name} · ${cityAd.text}"
                } else {
                    "☕ ${cityAd.name}"
                }
                cta = if (es) "Ver →" else "Open →"
                // Non-web links fall back to opening the app itself
                val target = if (cityAd.link.startsWith("http")) {
                    Intent(Intent.ACTION_VIEW, Uri.parse(cityAd.link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                } else {
                    openSettings
                }
                piOffer = PendingIntent.getActivity(
                    appCtx,
                    81004,
                    target,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
            } else {
                offerText = if (es) {
                    "☀️ Toca para abrir radar, pronóstico y noticias en vivo"
                } else {
                    "☀️ Tap for live radar, forecast & local highlights"
                }
                cta = if (es) "Abrir →" else "Open →"
                // The generic prompt reuses the settings intent, so the offer zone and the weather
                // zone open the same screen.
                piOffer = piSettings
            }

            // Each update sits in its own try block, so one failing id does not stop the remaining
            // widgets from being painted.
            ids.forEach { appWidgetId ->
                val views = RemoteViews(appCtx.packageName, R.layout.widget_weather_genius)
                views.setTextViewText(R.id.widgetTemp, "$temp°")
                views.setTextViewText(R.id.widgetCity, "● $city")
                views.setTextViewText(R.id.widgetCond, "$cond · ${if (es) "Sens." else "Feels"} $feels° · $wind mph")
                views.setTextViewText(R.id.widgetUpdated, updated)
                views.setTextViewText(R.id.widgetOfferText, offerText)
                views.setTextViewText(R.id.widgetOfferCta, cta)
                views.setOnClickPendingIntent(R.id.widgetWeatherZone, piSettings)
                views.setOnClickPendingIntent(R.id.widgetRefreshBtn, piRefresh)
                views.setOnClickPendingIntent(R.id.widgetOfferZone, piOffer)
                try {
                    mgr.updateAppWidget(appWidgetId, views)
                } catch (e: Exception) {
                    Log.w(TAG, "updateAppWidget failed: ${e.message}")
                }
            }
        }

        private data class CityAdBrief(val name: String, val text: String, val link: String)

        /**
         * Maps a stored numeric condition code to a short label in English or Spanish. For
         * example, 63 falls in 61..67 and gives "Rain", 99 gives "Storm", and 4 matches no range
         * and gives "Live".
         */
        private fun weatherLabel(code: Int, isDay: Boolean, es: Boolean): String = when (code) {
            /**
             * Only code 0 changes its label between day and night.
             */
            0 -> if (es) if (isDay) "Despejado" else "Noche clara" else if (isDay) "Clear" else "Clear night"
            in 1..2 -> if (es) "Parcial nublado" else "Partly cloudy"
            3 -> if (es) "Nublado" else "Cloudy"
            in 45..48 -> if (es) "Niebla" else "Fog"
            in 51..57 -> if (es) "Llovizna" else "Drizzle"
            in 61..67, in 80..82 -> if (es) "Lluvia" else "Rain"
            in 71..77, in 85..86 -> if (es) "Nieve" else "Snow"
            in 95..Int.MAX_VALUE -> if (es) "Tormenta" else "Storm"
            else -> if (es) "En vivo" else "Live"
        }
    }

    /**
     * The passed ids are not used. The refresh looks up all ids itself, so every instance is
     * repainted. goAsync keeps the receiver alive until the worker thread finishes it.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        refreshWidgetsAsync(context.applicationContext, goAsync())
    }

    /**
     * Runs when the first instance is placed. It is not tied to a pending result, so the worker
     * thread runs without holding the broadcast open.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        refreshWidgetsAsync(context.applicationContext, pendingResult = null)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base class still sends the standard widget broadcasts to onUpdate and onEnabled, so
        // only the custom action is handled here.
        super.onReceive(context, intent)
        if (intent.action == ACTION_REFRESH) {
            // Offer alerts are refreshed without forcing before the widget repaint starts.
            OfferAlerts.refreshAndShow(context.applicationContext, force = false)
            refreshWidgetsAsync(context.applicationContext, goAsync())
        }
    }
}
