/*
 * Robolectric tests that drive AlertNotifier and read its output back through the shadow
 * NotificationManager. They cover plain and urgent channels, the preview intent and the
 * fired-alert record, the five-row offers layout, and link alerts with URL normalisation.
 */
package com.telvevo.wallpaper

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlertNotifierTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val nm = ctx.getSystemService(NotificationManager::class.java)

    @Test
    fun showPostsOnItsChannelOpeningPreviewWithTheTagAndRecordsItOnce() {
        AlertNotifier.show(ctx, "Say \"hi\"", "line1\nline2", "tag-a", urgent = false)
        // single() also proves that the first show posted exactly one notification.
        val n = shadowOf(nm).allNotifications.single()
        assertEquals(AlertNotifier.CHANNEL_ID, n.channelId)
        // savedIntent is the Intent the PendingIntent was built from, so its component and extras
        // can be checked without sending it.
        val open = shadowOf(n.contentIntent).savedIntent
        assertEquals(PreviewActivity::class.java.name, open.component!!.className)
        assertEquals("tag-a", open.getStringExtra(AlertNotifier.EXTRA_ALERT_TAG))

        AlertNotifier.show(ctx, "Urgent", "b", "tag-b", urgent = true)
        assertEquals(AlertNotifier.CHANNEL_ID_URGENT, shadowOf(nm).allNotifications.first { it.extras.getString(Notification.EXTRA_TITLE) == "Urgent" }.channelId)

        AlertNotifier.show(ctx, "Say \"hi\"", "line1\nline2", "tag-a", urgent = false)
        // Polling returns the record as JSON with the quote and the newline escaped, then clears
        // it, so the second poll gives the empty string.
        val json = AlertNotifier.pollFiredJson(ctx)
        assertTrue(json, json.startsWith("{\"tag\":\"tag-a\",\"title\":\"Say \\\"hi\\\"\",\"body\":\"line1\\nline2\",\"at\":"))
        assertEquals("", AlertNotifier.pollFiredJson(ctx))
    }

    @Test
    fun showOffersShowsFiveRowsAndTheRestAsMoreInTheUiLanguage() {
        OfferAlerts.setUiLang(ctx, "es-MX")
        // Seven offers with miles 1 to 7 overflow the five rows: the rows show offers 1 to 5 and
        // the more line counts the remaining 2.
        val ads = (1..7).map { AdOffer(name = "Shop $it", text = "Deal $it", link = "", miles = it.toDouble()) }
        val pi = PendingIntent.getActivity(ctx, 1, Intent(ctx, OffersPickActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        AlertNotifier.showOffers(ctx, "7 ofertas cerca de ti", "body", OfferAlerts.NOTIF_TAG, pi, ads, emptyList())

        val n = shadowOf(nm).allNotifications.single()
        // bigContentView is a RemoteViews, so it is inflated into a throwaway FrameLayout before
        // its rows can be read.
        val view = n.bigContentView.apply(ctx, FrameLayout(ctx))
        val rows = listOf(R.id.row0, R.id.row1, R.id.row2, R.id.row3, R.id.row4)
        assertTrue(rows.all { view.findViewById<View>(it).visibility == View.VISIBLE })
        // Row 4 holds the fifth offer; 5.0 miles keeps one decimal and is joined to the name with
        // a middle dot.
        assertEquals("Shop 5 · 5.0 mi", view.findViewById<TextView>(R.id.name4).text.toString())
        assertEquals("+2 más · toca para verlas", view.findViewById<TextView>(R.id.offer_more).text.toString())

        AlertNotifier.cancelOfferSpam(ctx)
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
    }

    @Test
    fun linkFallsBackToPreviewAndUrlsAreNormalized() {
        // A blank link counts as none, so tapping opens the preview instead of a browser.
        AlertNotifier.showLink(ctx, "News", "b", "link-1", "  ")
        val open = shadowOf(shadowOf(nm).allNotifications.single().contentIntent).savedIntent
        assertEquals(PreviewActivity::class.java.name, open.component!!.className)

        AlertNotifier.showLink(ctx, "News", "b", "link-2", "example.com/a")
        val web = shadowOf(shadowOf(nm).allNotifications.first { it.contentIntent != null && shadowOf(it.contentIntent).savedIntent.action == Intent.ACTION_VIEW }.contentIntent).savedIntent
        assertEquals("https://example.com/a", web.dataString)
        assertNull(AlertNotifier.normalizeHttpUrl(""))
        // Surrounding spaces are trimmed and an existing http scheme is kept.
        assertEquals("http://x.org", AlertNotifier.normalizeHttpUrl(" http://x.org "))
    }
}
