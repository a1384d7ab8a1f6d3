/*
 * Keeps the app running under Robolectric for a set number of seconds so an outside client can
 * connect. It grants the camera, audio and notification permissions, installs Devices, creates
 * CameraStreamService and registers its binder for bindService, and launches MainActivity through
 * Host. It then pumps until the deadline and tears everything down.
 */
package com.evvovio.aselcam

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.evvovio.aselcam.devices.Devices
import com.evvovio.aselcam.service.CameraStreamService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/**
 * Not a test: runs the app under Robolectric with the device stand-ins so a PC client can use it on
 * 127.0.0.1:4747 (media) and 4748 (commands). Its name matches none of Surefire's default includes; run it with
 *
 *   mvn -q test -Dtest=AppRunner -Daselcam.seconds=600
 */
@RunWith(RobolectricTestRunner::class)
class AppRunner {
    @Test
    fun run() {
        // The duration comes from the aselcam.seconds system property and defaults to 30.
        val seconds = Integer.getInteger("aselcam.seconds", 30)
        ShadowLog.stream = System.out
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        Devices.install(app)

        val service = Robolectric.buildService(CameraStreamService::class.java).create()
        // Any bindService call for CameraStreamService then receives this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, CameraStreamService::class.java),
            service.get().onBind(Intent(app, CameraStreamService::class.java)))
        val host = Host(app, service)
        host.launch(Intent(app, MainActivity::class.java))
        println("AppRunner: running for ${seconds}s; media on 127.0.0.1:4747, commands on 127.0.0.1:4748")

        val looper = shadowOf(Looper.getMainLooper())
        val end = System.nanoTime() + seconds * 1_000_000_000L
        // Each round pumps the host, advances the main looper by 50 ms and sleeps 50 ms of real
        // time, so the emulated clock and the wall clock move together.
        while (System.nanoTime() < end) {
            host.pump()
            looper.idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
        // Activities are torn down newest first, skipping those already destroyed, and the service
        // is destroyed last.
        host.activities.reversed().forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        service.destroy()
        println("AppRunner: done")
    }
}
