/*
 * Robolectric shadow that replaces only suggestDesiredDimensions and stores the last width and
 * height pair, so tests can read the size the engine asked for.
 */
package com.telvevo.wallpaper

import android.app.WallpaperManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Robolectric 4.18.1's own WallpaperManager shadow needs android.app.wallpaper.WallpaperDescription,
 * which the SDK 35 jar lacks, so the class cannot load. This one keeps the platform class and records
 * the size hint the engine gives.
 */
@Implements(WallpaperManager::class)
class PlainWallpaperManager {
    @Implementation
    protected fun suggestDesiredDimensions(minimumWidth: Int, minimumHeight: Int) {
        desired = minimumWidth to minimumHeight
    }

    companion object {
        /**
         * Lives in the companion, so one value is shared by all instances; it stays null until the
         * first call and nothing here clears it.
         */
        var desired: Pair<Int, Int>? = null
    }
}
