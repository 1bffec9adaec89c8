/*
 * Holds one advertised offer as an immutable value; only name, text and link are required.
 */
package com.telvevo.wallpaper

/**
 * As a data class it gets value equality and copy(); unknown coordinates and distance stay null,
 * while the radius falls back to OfferAlerts.DEFAULT_NEAR_MILES.
 */
data class AdOffer(
    val name: String,
    val text: String,
    val link: String,
    val imageUrl: String = "",
    val address: String = "",
    val lat: Double? = null,
    val lon: Double? = null,
    val offerImageUrl: String = "",
    val offerVideoUrl: String = "",
    val coupon: String = "",
    val rewardLabel: String = "",
    val rewardVisits: Int = 10,
    val phone: String = "",
    val storeHours: String = "",
    val radiusMiles: Double = OfferAlerts.DEFAULT_NEAR_MILES,
    val miles: Double? = null,
)
