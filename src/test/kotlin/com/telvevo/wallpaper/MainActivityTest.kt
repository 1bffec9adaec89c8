/*
 * Robolectric tests of MainActivity. They check the mode button's label and hint and its cycle
 * through the saved WallpaperStudioComposer modes. They also check the language tag stored at
 * start and the intents for the preview and the live wallpaper picker.
 */
package com.telvevo.wallpaper

import android.app.WallpaperManager
import android.content.ComponentName
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    @Config(qualifiers = "es-rUS")
    fun showsSavedModeCyclesItAndOpensPreviewAndWallpaperPicker() {
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val mode = activity.findViewById<Button>(R.id.btnStudioMode)
        val hint = activity.findViewById<TextView>(R.id.studioModeHint)
        // A fresh application has no saved mode, so the button shows STUDIO, compared through the
        // localised string.
        assertEquals(app.getString(R.string.studio_mode_studio), mode.text.toString())
        assertEquals("es-us", OfferAlerts.uiLang(app))

        // One click from STUDIO saves LITE and updates the hint; two more clicks wrap back round
        // to STUDIO.
        mode.performClick()
        assertEquals(WallpaperStudioComposer.Mode.LITE, WallpaperStudioComposer.getMode(app))
        assertEquals(app.getString(R.string.studio_mode_lite_desc), hint.text.toString())
        mode.performClick()
        mode.performClick()
        assertEquals(WallpaperStudioComposer.Mode.STUDIO, WallpaperStudioComposer.getMode(app))

        activity.findViewById<Button>(R.id.btnPreview).performClick()
        assertEquals(PreviewActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        activity.findViewById<Button>(R.id.btnSetWallpaper).performClick()
        // The picker intent is read only after pending main-looper work has run.
        shadowOf(Looper.getMainLooper()).idle()
        val picker = shadowOf(activity).nextStartedActivity
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, picker.action)
        // The picker opens with this app's DenverWallpaperService preselected.
        assertEquals(
            ComponentName(app, DenverWallpaperService::class.java),
            picker.getParcelableExtra<ComponentName>(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT),
        )
    }

    @Test
    fun opensOnTheSavedMode() {
        // Saved before the activity is built, so onCreate reads CLASSIC.
        WallpaperStudioComposer.setMode(RuntimeEnvironment.getApplication(), WallpaperStudioComposer.Mode.CLASSIC)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // No qualifier is set here, so the default English label is compared as plain text.
        assertEquals("Mode: Classic", activity.findViewById<Button>(R.id.btnStudioMode).text.toString())
        assertEquals(
            activity.getString(R.string.studio_mode_classic_desc),
            activity.findViewById<TextView>(R.id.studioModeHint).text.toString(),
        )
    }
}
