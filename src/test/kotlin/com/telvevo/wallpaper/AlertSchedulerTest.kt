/*
 * Robolectric tests of one-shot alerts. AlertScheduler arms an exact alarm aimed at AlertReceiver
 * and keeps the pending alert in the wg_sched preferences. Firing posts the alert on the urgent
 * channel and clears those preferences, while a near or past time posts at once. Cancel matches by
 * tag, BootReceiver replays or re-arms a saved alert, and AlertReceiver drops untitled alerts and
 * trims long extras.
 */
package com.telvevo.wallpaper

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class AlertSchedulerTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val am = ctx.getSystemService(AlarmManager::class.java)
    private val nm = ctx.getSystemService(NotificationManager::class.java)

    /**
     * Grants exact-alarm permission before every test, so scheduling takes the exact path that
     * WINDOW_EXACT checks below.
     */
    @Before
    fun exactAlarmsAllowed() = ShadowAlarmManager.setCanScheduleExactAlarms(true)

    /**
     * Everything AlertScheduler persists for the pending alert; an empty map means no alert is
     * remembered.
     */
    private fun saved() = ctx.getSharedPreferences("wg_sched", Context.MODE_PRIVATE).all

    private fun posted() = shadowOf(nm).allNotifications

    @Test
    fun scheduledAlertFiresThroughAlertReceiverOnTheUrgentChannel() {
        val at = System.currentTimeMillis() + 10 * 60_000L
        // The bridge takes the time as a Double and passes it on unchanged, so triggerAtMs equals
        // at exactly.
        assertTrue(WeatherGeniusBridge(ctx).scheduleAlert(at.toDouble(), "Hail soon", "Cover the car", "storm-1"))

        val alarms = shadowOf(am).scheduledAlarms
        assertEquals(1, alarms.size)
        val alarm = alarms[0]
        assertEquals(at, alarm.triggerAtMs)
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.windowLengthMs)
        val fired = shadowOf(alarm.operation).savedIntent
        assertEquals(AlertReceiver::class.java.name, fired.component!!.className)
        assertTrue(posted().isEmpty())

        shadowOf(am).fireAlarm(alarm)
        // The fired broadcast reaches AlertReceiver only when the main looper runs, so nothing is
        // posted until it idles.
        shadowOf(Looper.getMainLooper()).idle()

        val n = posted().single()
        assertEquals(AlertNotifier.CHANNEL_ID_URGENT, n.channelId)
        assertEquals("Hail soon", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Cover the car", n.extras.getString(Notification.EXTRA_TEXT))
        // A fired alert forgets itself, so a later boot will not show it again.
        assertTrue(saved().isEmpty())
    }

    @Test
    fun timeWithinTwoSecondsOrPastShowsAtOnceAndKeepsNothing() {
        // This uses the same tag t as the next call, which replaces it; that is why no alarm is
        // left afterwards.
        AlertScheduler.schedule(ctx, System.currentTimeMillis() + 60_000L, "Replaced", "b", "t")
        // One second ahead is inside the two-second window, so the alert posts now instead of
        // arming an alarm.
        assertTrue(AlertScheduler.schedule(ctx, System.currentTimeMillis() + 1_000L, "Now", "b", "t"))
        assertTrue(AlertScheduler.schedule(ctx, 1L, "Past", "b", "t2"))
        // The two notifications are Now and Past; the replaced one-minute alert never posts.
        assertEquals(2, posted().size)
        assertTrue(shadowOf(am).scheduledAlarms.isEmpty())
        assertTrue(saved().isEmpty())
    }

    @Test
    fun cancelClearsOnlyItsOwnTag() {
        AlertScheduler.schedule(ctx, System.currentTimeMillis() + 60_000L, "Title", "Body", "mine")
        AlertScheduler.cancel(ctx, "other")
        assertEquals(1, shadowOf(am).scheduledAlarms.size)
        assertEquals("mine", saved()["tag"])

        AlertScheduler.cancel(ctx, "mine")
        assertTrue(shadowOf(am).scheduledAlarms.isEmpty())
        assertTrue(saved().isEmpty())
    }

    @Test
    fun bootShowsOverdueAlertAndRearmsFutureOne() {
        val prefs = ctx.getSharedPreferences("wg_sched", Context.MODE_PRIVATE)
        // An alert saved a minute in the past is what remains when the device was off at fire
        // time.
        prefs.edit().putLong("at", System.currentTimeMillis() - 60_000L).putString("title", "Missed")
            .putString("body", "while off").putString("tag", "old").commit()
        BootReceiver().onReceive(ctx, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals("Missed", posted().single().extras.getString(Notification.EXTRA_TITLE))
        assertTrue(saved().isEmpty())

        val future = System.currentTimeMillis() + 3_600_000L
        prefs.edit().putLong("at", future).putString("title", "Later").putString("tag", "next").commit()
        // The quick-boot action is handled like BOOT_COMPLETED.
        BootReceiver().onReceive(ctx, Intent("android.intent.action.QUICKBOOT_POWERON"))
        // An alert an hour ahead is re-armed at its saved time and stays in the preferences for
        // the next boot.
        assertTrue(shadowOf(am).scheduledAlarms.any { it.triggerAtMs == future })
        assertEquals(future, saved()["at"])
    }

    @Test
    fun receiverDropsUntitledAlertsAndCutsLongExtras() {
        // An intent with a body but no title must post nothing.
        val fire = Intent(AlertScheduler.ACTION_FIRE).putExtra(AlertReceiver.EXTRA_BODY, "no title")
        AlertReceiver().onReceive(ctx, fire)
        assertTrue(posted().isEmpty())

        AlertReceiver().onReceive(
            ctx,
            Intent(AlertScheduler.ACTION_FIRE)
                .putExtra(AlertReceiver.EXTRA_TITLE, "T".repeat(200))
                .putExtra(AlertReceiver.EXTRA_BODY, "B".repeat(500))
                .putExtra(AlertReceiver.EXTRA_TAG, "g".repeat(80)),
        )
        val n = posted().single()
        // Extras are cut to fixed lengths: 200 title characters become 120, 500 body characters
        // become 400, and the 80-character tag appears in the fired record with at most 64.
        assertEquals(120, n.extras.getString(Notification.EXTRA_TITLE)!!.length)
        assertEquals(400, n.extras.getString(Notification.EXTRA_TEXT)!!.length)
        assertFalse(AlertNotifier.pollFiredJson(ctx).contains("g".repeat(65)))
    }
}
