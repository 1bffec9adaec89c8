/*
 * Shadows the listener form of Geocoder.getFromLocationName so that every bounded lookup reports
 * an error at once, ignoring all other arguments.
 */
package com.telvevo.wallpaper

import android.location.Geocoder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Robolectric's Geocoder has no backend: a lookup waits out its 60 s timeout. This one answers at
 * once the way a device without a geocoding service does, with an error.
 */
@Implements(Geocoder::class)
class NoBackendGeocoder {
    /**
     * The parameter list must match the framework method, since Robolectric binds it by name and
     * types.
     */
    @Implementation
    protected fun getFromLocationName(
        name: String,
        max: Int,
        lowerLeftLat: Double,
        lowerLeftLon: Double,
        upperRightLat: Double,
        upperRightLon: Double,
        listener: Geocoder.GeocodeListener,
    ) = listener.onError("no geocoding backend")
}
