/*
 * Keeps at most one pending alert. Every alarm uses the same broadcast PendingIntent to
 * AlertReceiver, and its details are mirrored in the wg_sched preferences so it can be rearmed
 * after a reboot. schedule stores the entry and arms the alarm; cancel disarms it and clears the
 * entry; restoreAfterBoot reads it back. Because PendingIntent matching ignores extras, each new
 * schedule call replaces whatever alarm was armed before.
 */
package com.telvevo.wallpaper

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

object AlertScheduler {

    const val ACTION_FIRE   = "com.telvevo.wallpaper.ACTION_FIRE_ALERT"
    const val REQ_CODE = 71001

    private const val PREFS        = "wg_sched"
    private const val KEY_AT       = "at"
    private const val KEY_TITLE    = "title"
    private const val KEY_BODY     = "body"
    private const val KEY_TAG      = "tag"

    /**
     * Encola la alerta con AlarmManager. Usa [PendingIntent.FLAG_IMMUTABLE] y
     * `setExactAndAllowWhileIdle` cuando el sistema lo permite; si no hay permiso
     * `SCHEDULE_EXACT_ALARM` (Android 12+), cae a `setAndAllowWhileIdle`.
     *
     * @return true si la alarma se encoló o la alerta se mostró de inmediato; false si no se pudo encolar.
     */
    fun schedule(
        context: Context,
        atEpochMs: Long,
        title: String,
        body: String,
        tag: String
    ): Boolean {
        val appCtx = context.applicationContext
        val now    = System.currentTimeMillis()
        // Times within 2 seconds of now, or already past, are shown at once as urgent; the alert
        // they replace is disarmed and nothing is kept.
        if (atEpochMs <= now + 2_000L) {
            // Ya pasó o está a punto — mostrar de una.
            AlertNotifier.show(appCtx, title, body, tag, urgent = true)
            cancel(appCtx)
            return true
        }
        // The entry is stored before the alarm is armed, and it stays stored even if arming fails
        // and false is returned, so a later restoreAfterBoot still finds it.
        persist(appCtx, atEpochMs, title, body, tag)
        val am = appCtx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pi = pendingIntent(appCtx, title, body, tag)
        return try {
            // From Android 12, exact alarms need a permission. Without it the alarm is inexact,
            // and the system may deliver it later than atEpochMs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atEpochMs, pi)
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atEpochMs, pi)
            }
            true
        } catch (e: SecurityException) {
            // A SecurityException from the exact call is retried once as an inexact alarm; any
            // other failure returns false.
            try {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atEpochMs, pi)
                true
            } catch (_: Exception) {
                false
            }
        } catch (_: Exception) {
            false
        }
    }

    fun cancel(context: Context, tag: String? = null) {
        val appCtx = context.applicationContext
        val p = appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val persistedTag = p.getString(KEY_TAG, null)
        // With nothing stored, the alarm is still cancelled. Since extras do not affect
        // PendingIntent matching, the tag used here does not change which alarm is hit.
        if (persistedTag == null) {
            (appCtx.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
                .cancel(pendingIntent(appCtx, "", "", tag ?: "agenda-next"))
            return
        }
        // A non-blank tag that differs from the stored one leaves everything armed, so a broadcast
        // for an older tag cannot disarm a newer alert. A null or blank tag cancels whatever is
        // stored.
        if (!tag.isNullOrBlank() && persistedTag != tag) return

        val t = p.getString(KEY_TITLE, "") ?: ""
        val b = p.getString(KEY_BODY, "") ?: ""
        (appCtx.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
            .cancel(pendingIntent(appCtx, t, b, persistedTag))
        clearPersisted(appCtx)
    }

    /** Tras [BootReceiver], vuelve a encolar o dispara si ya está vencida. */
    fun restoreAfterBoot(context: Context) {
        val appCtx = context.applicationContext
        val p = appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val at = p.getLong(KEY_AT, 0L)
        // Zero means no entry is stored, and an entry without a title is also skipped.
        if (at <= 0L) return
        val title = p.getString(KEY_TITLE, null) ?: return
        val body  = p.getString(KEY_BODY, "") ?: ""
        val tag   = p.getString(KEY_TAG,  "agenda-next") ?: "agenda-next"
        val now   = System.currentTimeMillis()
        // An alert that came due while the device was off is shown at once as urgent and cleared.
        // A future one goes back through schedule, which stores it again.
        if (at <= now) {
            AlertNotifier.show(appCtx, title, body, tag, urgent = true)
            clearPersisted(appCtx)
        } else {
            schedule(appCtx, at, title, body, tag)
        }
    }

    private fun persist(context: Context, at: Long, title: String, body: String, tag: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong(KEY_AT, at)
            .putString(KEY_TITLE, title)
            .putString(KEY_BODY, body)
            .putString(KEY_TAG,  tag)
            .apply()
    }

    private fun clearPersisted(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }

    private fun pendingIntent(context: Context, title: String, body: String, tag: String): PendingIntent {
        val intent = Intent(context, AlertReceiver::class.java).apply {
            action = ACTION_FIRE
            putExtra(AlertReceiver.EXTRA_TITLE,  title)
            putExtra(AlertReceiver.EXTRA_BODY,   body)
            putExtra(AlertReceiver.EXTRA_TAG,    tag)
            // Every scheduled alert is flagged urgent, so AlertReceiver posts it on the urgent
            // channel.
            putExtra(AlertReceiver.EXTRA_URGENT, true)
        }
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getBroadcast(context, REQ_CODE, intent, flags)
    }
}
