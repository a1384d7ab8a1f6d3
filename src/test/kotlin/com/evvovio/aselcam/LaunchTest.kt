/*
 * Starts MainActivity with microphone and notification permissions denied, then checks in one pass
 * what launch did. It checks which permissions were requested and that the service was started and
 * bound. It also checks that both ports accept connections, that the English screen was composed
 * and that the ads SDK logged.
 */
package com.evvovio.aselcam

import android.Manifest
import android.os.Looper
import com.evvovio.aselcam.service.CameraStreamService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import java.net.Socket

/** The launch asks for the missing permissions, starts and binds the service and composes the screen. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @get:Rule
    val services = ServiceRule()

    @Test
    fun launchRequestsPermissionsBindsServiceAndComposes() {
        val app = services.app
        // ServiceRule granted all three first, so only CAMERA stays granted and must not be
        // requested.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val requested = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        // Order matters: exactly these two, in this order.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS), requested)
        assertEquals(CameraStreamService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        // Read by reflection; true only after bindService got the binder ServiceRule registered.
        assertTrue(ReflectionHelpers.getField<Boolean>(activity, "isBound"))
        // A connect fails with an exception unless the server is listening, so each
        // close-right-away is a check.
        Socket("127.0.0.1", 4747).close()
        Socket("127.0.0.1", 4748).close()
        assertTrue(composeRoot(activity).texts().containsAll(listOf("AselCam", "START STREAM"))) // device language: en
        assertTrue(ShadowLog.getLogsForTag("MobileAds").isNotEmpty()) // the ads SDK was started
    }
}
