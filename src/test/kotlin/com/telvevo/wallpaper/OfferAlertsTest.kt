/*
 * Robolectric tests of OfferAlerts. A refresh from the saved user place fills the wg_offers cache,
 * posts one summary notification and arms the next ACTION_FIRE alarm five minutes on. The alarm is
 * also armed when the gap holds a refresh back, when nothing is near and when the connection
 * drops. Other tests cover address geocoding, parsing and clamping of cached ad JSON, and the
 * formatting of distances, map links and Spanish texts.
 */
package com.telvevo.wallpaper

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import stubs.StubNetwork

@RunWith(RobolectricTestRunner::class)
class OfferAlertsTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val am = ctx.getSystemService(AlarmManager::class.java)
    private val nm = ctx.getSystemService(NotificationManager::class.java)
    private val prefs = ctx.getSharedPreferences("wg_offers", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        StubNetwork.install()
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
    }

    /**
     * Picks the offers alarm out of all scheduled alarms by its intent action; null while none is
     * armed.
     */
    private fun offersAlarmAt(): Long? = shadowOf(am).scheduledAlarms
        .firstOrNull { shadowOf(it.operation).savedIntent.action == OfferAlerts.ACTION_FIRE }?.triggerAtMs

    /** refreshAndShow runs on its own thread; arming the next alarm is its last step. */
    private fun awaitOffersAlarm(): Long {
        idleUntil("offers alarm armed") { offersAlarmAt() != null }
        return offersAlarmAt()!!
    }

    private fun assertNearbyRefresh(start: Long) {
        val at = awaitOffersAlarm()
        // The next refresh is armed five minutes after the run, with 30 s of slack for the time
        // the refresh itself takes.
        assertTrue(at - start in 5 * 60_000L..5 * 60_000L + 30_000L)
        val n = shadowOf(nm).allNotifications.single()
        assertEquals("3 offers near you", n.extras.getString(Notification.EXTRA_TITLE))
        val cached = OfferAlerts.loadCached(ctx)
        // The cached order follows distance, as the checks below confirm.
        assertEquals(listOf("Blue Sky Coffee", "Capitol Hill Tacos", "Union Station Bagels"), cached.map { it.name })
        // The bagel shop has only an address: placed by the geocoding stand-in, measured by the router.
        val bagels = cached[2]
        // Its latitude comes from geocodeQuery of its address, the same value
        // geocodesGazetteerAddressesOnly expects.
        assertEquals(39.7530, bagels.lat!!, 1e-6)
        assertTrue(cached.zipWithNext().all { (a, b) -> a.miles!! <= b.miles!! })
        // The straight-line distance from the user place to 39.7530, -105.0000 is about 1.08 mi
        // (0.953 mi north and 0.516 mi west), so a value above 1.1 shows the distance was routed,
        // not straight.
        assertTrue(bagels.miles!! > 1.1 && bagels.miles!! < 2.0)
    }

    @Test
    fun forcedRefreshPostsOneNotificationOfTheOffersInTheirRadius() {
        OfferAlerts.setUserPlace(ctx, 39.7392, -104.9903)
        val start = System.currentTimeMillis()
        OfferAlerts.refreshAndShow(ctx, force = true)
        assertNearbyRefresh(start)
    }

    @Test
    fun offersAlarmThroughAlertReceiverRefreshesTheSameWay() {
        OfferAlerts.setUserPlace(ctx, 39.7392, -104.9903)
        // The last refresh was one minute ago, inside the five-minute gap, yet the alarm path
        // still refreshes and posts.
        prefs.edit().putLong("last_at", System.currentTimeMillis() - 60_000L).commit()
        val start = System.currentTimeMillis()
        AlertReceiver().onReceive(ctx, Intent(OfferAlerts.ACTION_FIRE))
        assertNearbyRefresh(start)
    }

    @Test
    fun unforcedCallWithinTheGapOnlyRearmsForItsEnd() {
        OfferAlerts.setUserPlace(ctx, 39.7392, -104.9903)
        // Example: last is now − 60 000 ms, so the alarm lands at now + 240 000 ms and no
        // notification is posted.
        val last = System.currentTimeMillis() - 60_000L
        prefs.edit().putLong("last_at", last).commit()
        OfferAlerts.refreshAndShow(ctx)
        assertEquals(last + 5 * 60_000L, awaitOffersAlarm())
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
    }

    @Test
    fun nothingNearEmptiesTheCacheAndRemovesTheNotification() {
        OfferAlerts.setUserPlace(ctx, 39.7392, -104.9903)
        OfferAlerts.refreshAndShow(ctx, force = true)
        awaitOffersAlarm()
        assertEquals(1, shadowOf(nm).allNotifications.size)
        // Cancels the first alarm, so the next awaitOffersAlarm waits for the one armed by the
        // second refresh.
        shadowOf(am).scheduledAlarms.toList().forEach { am.cancel(it.operation) }

        // A user place far from every offer.
        OfferAlerts.setUserPlace(ctx, 44.9778, -93.2650)
        OfferAlerts.refreshAndShow(ctx, force = true)
        awaitOffersAlarm()
        assertTrue(OfferAlerts.loadCached(ctx).isEmpty())
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
    }

    @Test
    fun aDroppedConnectionStillArmsTheNextRefresh() {
        OfferAlerts.setUserPlace(ctx, 39.7392, -104.9903)
        val start = System.currentTimeMillis()
        whileConnectionsDrop(sent = 0) {
            // Even when the offers request fails, arming the next refresh still runs, and no
            // notification is posted.
            OfferAlerts.refreshAndShow(ctx, force = true)
            assertTrue(awaitOffersAlarm() - start in 5 * 60_000L..5 * 60_000L + 30_000L)
        }
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
    }

    @Test
    fun geocodesGazetteerAddressesOnly() {
        assertEquals(39.7530 to -105.0000, OfferAlerts.geocodeQuery(ctx, "1701 Wynkoop St"))
        assertNull(OfferAlerts.geocodeQuery(ctx, "99 Nowhere Lane"))
        // Only a unit designator that stands alone goes: "Steele" keeps its "Ste".
        assertEquals(39.7361 to -104.9508, OfferAlerts.geocodeQuery(ctx, "1200 Steele St Apt 3"))
    }

    @Test
    fun parsesBareArraysAndAdsObjectsWithTheirRules() {
        prefs.edit().putString(
            "ads_json",
            """[{"businessName":"","link":"shop.example","lat":39.7,"lon":"x","radiusMiles":0},
               {"businessName":"B","lat":0.01,"lon":0.01,"radiusMiles":0.1},
               {"businessName":"C","lat":39.7,"lon":-104.9,"radiusMiles":80}]""",
        ).commit()
        val ads = OfferAlerts.loadCached(ctx)
        assertEquals(listOf("Offer", "B", "C"), ads.map { it.name })
        assertEquals("https://shop.example", ads[0].link)
        assertNull(ads[0].lat)
        assertNull(ads[1].lat)
        assertEquals(-104.9, ads[2].lon!!, 0.0)
        // radiusMiles is defaulted and clamped: 0 becomes 3.0, 0.1 is raised to 0.2 and 80 is
        // capped at 50.
        assertEquals(listOf(3.0, 0.2, 50.0), ads.map { it.radiusMiles })

        // An object with an ads array is read like a bare array; an object without one gives no
        // offers.
        prefs.edit().putString("ads_json", """{"ads":[{"businessName":"D"}]}""").commit()
        assertEquals("D", OfferAlerts.loadCached(ctx).single().name)
        prefs.edit().putString("ads_json", """{"other":[]}""").commit()
        assertTrue(OfferAlerts.loadCached(ctx).isEmpty())
    }

    @Test
    fun formatsMilesMapsLinksAndSpanishTexts() {
        assertEquals("Nearby", OfferAlerts.formatMiles(ctx, 0.15))
        // 3.456 rounds to one decimal, but 12.9 gives 12 mi: larger distances drop their fraction
        // instead of rounding.
        assertEquals("3.5 mi", OfferAlerts.formatMiles(ctx, 3.456))
        assertEquals("12 mi", OfferAlerts.formatMiles(ctx, 12.9))
        assertEquals("", OfferAlerts.formatMiles(ctx, null))
        // Coordinates take precedence over the address, and the comma between them is escaped as
        // %2C.
        assertEquals(
            "https://www.google.com/maps/dir/?api=1&destination=39.7%2C-104.9",
            OfferAlerts.mapsHref(AdOffer("a", "", "", address = "1 Main St", lat = 39.7, lon = -104.9)),
        )
        // Without coordinates the address is URL-encoded with spaces as %20; with neither, there
        // is no link.
        assertEquals(
            "https://www.google.com/maps/dir/?api=1&destination=1%20Main%20St",
            OfferAlerts.mapsHref(AdOffer("a", "", "", address = "1 Main St")),
        )
        assertNull(OfferAlerts.mapsHref(AdOffer("a", "", "")))

        // The tag is trimmed and matched regardless of case, so later texts switch to Spanish,
        // including the singular for one offer.
        OfferAlerts.setUiLang(ctx, " ES-mx ")
        assertEquals("Aquí cerca", OfferAlerts.formatMiles(ctx, 0.1))
        assertEquals("1 oferta cerca de ti", OfferAlerts.offersNearYou(ctx, 1))
        assertEquals("Ofertas cerca de ti", OfferAlerts.offersPickTitle(ctx, empty = false))
    }
}
