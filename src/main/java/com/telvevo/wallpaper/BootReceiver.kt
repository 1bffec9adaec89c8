/*
 * Rearms pending scheduled alerts and offer alerts after the device starts, reacting to the normal
 * and locked boot broadcasts and the quick-boot power-on action.
 */
package com.telvevo.wallpaper

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        when (intent?.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_LOCKED_BOOT_COMPLETED,
            "android.intent.action.QUICKBOOT_POWERON" -> {
                AlertScheduler.restoreAfterBoot(context.applicationContext)
                OfferAlerts.restoreAfterBoot(context.applicationContext)
            }
        }
    }
}
