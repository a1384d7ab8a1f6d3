/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), which no served
 * registry has. It is an ad service and is not rebuilt: initialize only logs, shows no ad and opens no
 * connection.
 */
package com.google.android.gms.ads

import android.content.Context
import android.util.Log

object MobileAds {
    @JvmStatic
    fun initialize(context: Context) {
        Log.i("MobileAds", "Ads SDK stand-in: initialize for ${context.packageName}, no ads are served")
    }
}
