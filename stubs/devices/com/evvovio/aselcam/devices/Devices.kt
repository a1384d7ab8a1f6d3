/*
 * Stand-ins for the phone's devices under Robolectric (camera, video encoder, microphone, sensors,
 * battery, screen-capture consent). Installed by the test rule and the app runner before the service starts.
 */
package com.evvovio.aselcam.devices

import android.app.Application

object Devices {
    fun install(app: Application) {
    }
}
