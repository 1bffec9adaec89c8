package com.telvevo.wallpaper

import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OffersPickActivityTest {
    @Test
    fun opensOnItsLayoutWithNoOffers() {
        val activity = Robolectric.buildActivity(OffersPickActivity::class.java).setup().get()
        assertEquals("No offers right now", activity.findViewById<TextView>(R.id.offersTitle).text.toString())
        assertEquals(0, activity.findViewById<ListView>(R.id.offersList).adapter.count)
    }
}
