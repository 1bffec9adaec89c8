/*
 * Builds the launcher screen. It first stores the offer UI language from the device locale, then
 * wires the preview, wallpaper and widget buttons to PreviewActivity or WeatherGeniusBridge. The
 * studio mode button reads the saved WallpaperStudioComposer mode and steps to the next one on
 * each click. It then saves that mode, tells DenverWallpaperService and relabels itself through
 * showMode.
 */
package com.telvevo.wallpaper

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale

/** Launcher: opens the preview, sets the live wallpaper, pins the widget and cycles the studio mode. */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Runs before any button is wired, so offer texts follow the device language from the
        // first screen; MainActivityTest expects es-US to be stored as es-us.
        OfferAlerts.setUiLang(this, Locale.getDefault().toLanguageTag())
        val bridge = WeatherGeniusBridge(applicationContext, this)
        findViewById<Button>(R.id.btnPreview).setOnClickListener {
            startActivity(Intent(this, PreviewActivity::class.java))
        }
        findViewById<Button>(R.id.btnSetWallpaper).setOnClickListener { bridge.openLiveWallpaper() }
        findViewById<Button>(R.id.btnPinWidget).setOnClickListener { bridge.pinWidget() }
        val modeButton = findViewById<Button>(R.id.btnStudioMode)
        showMode(WallpaperStudioComposer.getMode(this))
        modeButton.setOnClickListener {
            val modes = WallpaperStudioComposer.Mode.entries
            // Wraps by ordinal: with three modes the last index plus one is 3, and 3 % 3 is 0, so
            // clicks cycle back to the first mode.
            val next = modes[(WallpaperStudioComposer.getMode(this).ordinal + 1) % modes.size]
            // The mode is saved before the service is notified; MainActivityTest and
            // DenverWallpaperServiceTest use the same order.
            WallpaperStudioComposer.setMode(this, next)
            DenverWallpaperService.notifyModeChanged()
            showMode(next)
        }
    }

    private fun showMode(mode: WallpaperStudioComposer.Mode) {
        // The when must cover every Mode, so a new mode will not compile until it gets its label
        // and hint strings here.
        val (name, desc) = when (mode) {
            WallpaperStudioComposer.Mode.STUDIO -> R.string.studio_mode_studio to R.string.studio_mode_studio_desc
            WallpaperStudioComposer.Mode.LITE -> R.string.studio_mode_lite to R.string.studio_mode_lite_desc
            WallpaperStudioComposer.Mode.CLASSIC -> R.string.studio_mode_classic to R.string.studio_mode_classic_desc
        }
        findViewById<Button>(R.id.btnStudioMode).setText(name)
        findViewById<TextView>(R.id.studioModeHint).setText(desc)
    }
}
