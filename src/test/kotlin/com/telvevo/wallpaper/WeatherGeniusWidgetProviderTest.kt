/*
 * Tests WeatherGeniusWidgetProvider through Robolectric's AppWidgetManager shadow: a widget is
 * created from the real layout, its text views are read back, and clicks are performed on its
 * zones. Placement paints at once. A background pass then fetches weather and offers for the place
 * OfferAlerts stores and repaints from another thread, so assertions on its results wait with
 * idleUntil. triggerUpdateAll starts such a pass for every placed widget after the place or the
 * language changes.
 */
package com.telvevo.wallpaper

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubNetwork

@RunWith(RobolectricTestRunner::class)
class WeatherGeniusWidgetProviderTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val widgets = shadowOf(AppWidgetManager.getInstance(ctx))

    @Before
    fun setUp() {
        StubNetwork.install()
    }

    private fun place(): Int =
        widgets.createWidget(WeatherGeniusWidgetProvider::class.java, R.layout.widget_weather_genius)

    /**
     * Reads the rendered view for that widget id, so it reflects the latest repaint.
     */
    private fun text(id: Int, viewId: Int) = widgets.getViewFor(id).findViewById<TextView>(viewId).text.toString()

    /** The background pass repaints from another thread; waits until [viewId] shows [expected]. */
    private fun awaitText(id: Int, viewId: Int, expected: String) =
        idleUntil("$expected shown") { text(id, viewId) == expected }

    private fun click(id: Int, viewId: Int): Intent? {
        widgets.getViewFor(id).findViewById<View>(viewId).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // nextStartedActivity removes the intent it returns, so each click sees only its own.
        return shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    }

    @Test
    fun paintsSavedWeatherThenTheStandInsWithTheCachedOfferAndClickTargets() {
        OfferAlerts.setUserPlace(ctx, 40.0150, -105.2705)
        ctx.getSharedPreferences("wg_offers", Context.MODE_PRIVATE).edit()
            .putString("ads_json", """[{"businessName":"Blue Sky Coffee","text":"Latte deal","miles":0.53}]""").commit()
        val id = place()
        // These values are painted at placement, from saved weather, before the background pass
        // ends.
        assertEquals("68°", text(id, R.id.widgetTemp))
        assertEquals("● Denver", text(id, R.id.widgetCity))

        // The pass for the stored place replaces them, and the changed temperature marks it as
        // done.
        awaitText(id, R.id.widgetTemp, "31°")
        assertEquals("● Boulder", text(id, R.id.widgetCity))
        assertEquals("Snow · Feels 24° · 12 mph", text(id, R.id.widgetCond))
        // Distance shows with one decimal, so 0.53 becomes 0.5 mi.
        assertEquals("☕ Blue Sky Coffee (0.5 mi) · Latte deal", text(id, R.id.widgetOfferText))

        assertEquals(PreviewActivity::class.java.name, click(id, R.id.widgetWeatherZone)!!.component!!.className)
        // The weather zone opens the preview, and the offer zone opens the offer picker.
        assertEquals(OffersPickActivity::class.java.name, click(id, R.id.widgetOfferZone)!!.component!!.className)

        // Refresh: the offers pass finds the Boulder shop near this place and the card repaints with it.
        click(id, R.id.widgetRefreshBtn)
        awaitText(id, R.id.widgetOfferText, "☕ Boulder Bikes (Nearby) · Free tune-up check")
    }

    @Test
    fun withoutCachedOffersShowsTheCitySpotlightAdOrThePrompt() {
        val id = place()
        // With no cached offers, the line shows the city's spotlight ad, and its click opens the
        // ad's web address.
        awaitText(id, R.id.widgetOfferText, "☕ Mile High Deli · Lunch combo $9")
        assertEquals("https://milehighdeli.example", click(id, R.id.widgetOfferZone)!!.dataString)

        OfferAlerts.setUserPlace(ctx, 39.7294, -104.8319)
        WeatherGeniusWidgetProvider.triggerUpdateAll(ctx)
        awaitText(id, R.id.widgetOfferText, "☕ Aurora Car Wash · Call to book")
        // This ad has no web address, so its click opens the preview instead.
        assertEquals(PreviewActivity::class.java.name, click(id, R.id.widgetOfferZone)!!.component!!.className)

        OfferAlerts.setUserPlace(ctx, 39.7555, -105.2211)
        WeatherGeniusWidgetProvider.triggerUpdateAll(ctx)
        // Where no ad applies, the prompt to open the app is shown.
        awaitText(id, R.id.widgetOfferText, "☀️ Tap for live radar, forecast & local highlights")
    }

    @Test
    fun labelsConditionsByCodeInTheUiLanguage() {
        OfferAlerts.setUserPlace(ctx, 39.7047, -105.0814)
        val id = place()
        awaitText(id, R.id.widgetCond, "Live · Feels 55° · 22 mph")

        // The language set here is used by the next pass for both the condition label and the
        // call-to-action text.
        OfferAlerts.setUiLang(ctx, "es")
        OfferAlerts.setUserPlace(ctx, 39.7555, -105.2211)
        WeatherGeniusWidgetProvider.triggerUpdateAll(ctx)
        // The Spanish label follows from the weather code, as the English one above does.
        awaitText(id, R.id.widgetCond, "Tormenta · Sens. 61° · 18 mph")
        assertEquals("Abrir →", text(id, R.id.widgetOfferCta))
    }
}
