/*
 * Receives the scheduled-alert and offer broadcasts and routes each to its handler; a scheduled
 * alert is shown and then its stored schedule entry is cleared.
 */
package com.telvevo.wallpaper

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class AlertReceiver : BroadcastReceiver() {

    companion object {
        const val EXTRA_TITLE  = "title"
        const val EXTRA_BODY   = "body"
        const val EXTRA_TAG    = "tag"
        const val EXTRA_URGENT = "urgent"
        private const val TITLE_MAX = 120
        private const val BODY_MAX  = 400
        private const val TAG_MAX   = 64
    }

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null) return
        when (intent.action) {
            AlertScheduler.ACTION_FIRE -> {
                // A missing title drops the broadcast. Title, body and tag are cut to 120, 400 and
                // 64 characters, and a missing urgent flag counts as urgent.
                val title = intent.getStringExtra(EXTRA_TITLE)?.take(TITLE_MAX) ?: return
                val body  = intent.getStringExtra(EXTRA_BODY)?.take(BODY_MAX) ?: ""
                val tag   = intent.getStringExtra(EXTRA_TAG)?.take(TAG_MAX) ?: "agenda-next"
                val urgent = intent.getBooleanExtra(EXTRA_URGENT, true)
                AlertNotifier.show(context.applicationContext, title, body, tag, urgent)
                // Cancelling by tag clears the scheduler's stored entry only when it still holds
                // this tag, so restoreAfterBoot will not fire it again.
                AlertScheduler.cancel(context.applicationContext, tag)
            }
            OfferAlerts.ACTION_FIRE -> {
                OfferAlerts.refreshAndShow(context.applicationContext, true)
            }
        }
    }
}
