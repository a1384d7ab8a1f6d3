package com.evvovio.aselcam.ads

import android.content.Context

import com.google.android.gms.ads.MobileAds

/**
 * Starts the Mobile Ads SDK once at launch.
 */
object AdMobManager {
    fun initialize(context: Context) {
        MobileAds.initialize(context)
    }
}
