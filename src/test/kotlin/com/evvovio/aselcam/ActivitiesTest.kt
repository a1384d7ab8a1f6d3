/*
 * The parts that open activities, with Android's part played by Host: screen mirroring through the consent
 * request, the remote blackout screen, the crash report and the fatal UI fallback.
 */
package com.evvovio.aselcam

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Process
import com.evvovio.aselcam.devices.Devices
import com.evvovio.aselcam.service.CameraStreamService
import com.evvovio.aselcam.ui.BlackoutActivity
import com.evvovio.aselcam.ui.CrashReportActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import org.robolectric.util.ReflectionHelpers

/**
 * Each test starts with MainActivity launched through Host and pumped once. The tests drive the
 * service through text commands, Host and reflection, then check the service's state and the
 * activities that were opened.
 */
@RunWith(RobolectricTestRunner::class)
class ActivitiesTest {
    @get:Rule val services = ServiceRule()
    private lateinit var host: Host
    private val main get() = host.main!!.get()

    @Before fun launch() {
        host = Host(services.app, services.controller)
        host.launch(Intent(services.app, MainActivity::class.java))
        host.pump()
    }

    @Test fun remoteMirrorGoesThroughConsentAndBackToCamera() {
        val service = services.service
        MediaClient().use { client -> // connected first, so the mirror encoder's first frames reach it in order
            assertEquals("ok", command("""{"cmd":"set_screen_mirror","enabled":true}"""))
            host.pump() // MainActivity gets onNewIntent and asks for consent
            host.pump() // the consent is answered
            assertTrue(service.onGetDeviceInfo().getBoolean("is_screen_mirroring"))
            assertTrue(service.screenMirrorManager.isMirroring)
            // Mirroring switches the encoder to portrait 1080x1920. A null cameraSurface shows
            // that the EGL pipeline is stopped.
            assertEquals(1080 to 1920, service.videoEncoder.currentWidth to service.videoEncoder.currentHeight)
            assertEquals(null, service.eglPipeline.cameraSurface)

            // Reads until five non-key H.264 frames (type 1, flag 0) have arrived, then drops the
            // audio packets (type 3).
            val mirrored = client.readUntil { p -> p.count { it.type == 1 && it.flags == 0 } >= 5 }.filter { it.type != 3 }
            // The mirror stream must begin with a codec config (type 4, flag 1) followed by a
            // keyframe (type 1, flag 1).
            assertEquals(listOf(4 to 1, 1 to 1), mirrored.take(2).map { it.type to it.flags })
            // From the keyframe on, timestamps must strictly increase.
            val times = mirrored.drop(1).map { it.timestampUs }
            assertTrue("mirrored frame timestamps $times", times.zipWithNext().all { (a, b) -> a < b })

            host.pump()
            composeRoot(main).clickText("Back to Camera")
            host.pump()
            assertFalse(CameraStreamService.isScreenMirroringGlobal.value)
            assertFalse(service.screenMirrorManager.isMirroring)
            // Returning to the camera restores the 1920x1080 encoder size and a live camera
            // surface.
            assertEquals(1920 to 1080, service.videoEncoder.currentWidth to service.videoEncoder.currentHeight)
            assertNotNull(service.eglPipeline.cameraSurface)
            // the camera's encoder starts anew: its codec config, then camera frames again
            client.readUntil { p -> p.indexOfLast { it.type == 4 }.let { i -> i >= 0 && p.drop(i).count { it.type == 1 && it.flags == 0 } >= 3 } }
        }
        // A fresh MainActivity asked by extra to request capture starts a consent request once.
        // After recreate, the next call finds no further started activity.
        val asked = Robolectric.buildActivity(MainActivity::class.java,
            Intent(services.app, MainActivity::class.java).putExtra(MainActivity.EXTRA_REQUEST_SCREEN_CAPTURE, true)).setup()
        assertNotNull(shadowOf(asked.get()).nextStartedActivityForResult)
        asked.recreate() // a rotation keeps the intent that asked for consent
        assertNull(shadowOf(asked.get()).nextStartedActivityForResult)
    }

    @Test fun mirrorDeclaresProjectionTypeAndSurvivesARestartWhileActive() {
        val service = services.service
        // SDK_INT is raised to TIRAMISU only for the start call and set back to 35 in finally,
        // even when start throws.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.TIRAMISU)
        try {
            assertTrue(service.startScreenMirroring(Activity.RESULT_OK, Devices.screenCaptureResult()))
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
        // The foreground service type must include the media projection bit.
        assertTrue(service.foregroundServiceType and ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION != 0)

        // the first projection's stop callback comes after the new session started
        service.screenMirrorManager.start(Activity.RESULT_OK, Devices.screenCaptureResult(), service.videoEncoder.inputSurface!!, 1080, 1920, 320)
        host.pump()
        assertTrue(service.screenMirrorManager.isMirroring)
        assertTrue(CameraStreamService.isScreenMirroringGlobal.value)
    }

    @Test fun remoteBlackoutOpensAndClosesTheDarkScreen() {
        assertEquals("ok", command("""{"cmd":"set_blackout","enabled":true}"""))
        host.pump()
        // The newest activity must be BlackoutActivity, while MainActivity still shows its
        // blackout label.
        val blackout = host.activities.last().get()
        assertTrue(blackout is BlackoutActivity)
        assertTrue(composeRoot(main).texts().contains("Screen Blacked Out (AMOLED + LED Save)"))

        assertEquals("ok", command("""{"cmd":"set_blackout","enabled":false}"""))
        host.pump()
        // Turning blackout off finishes that activity and clears the global flag.
        assertTrue(blackout.isFinishing)
        assertFalse(CameraStreamService.isBlackoutGlobal.value)
    }

    @Test fun uncaughtExceptionOpensTheCrashReport() {
        // The thread's exception reaches the default handler installed by AselCamApplication,
        // which kills the process. Under Robolectric that kill is only recorded, so the test goes
        // on.
        Thread { throw IllegalStateException("camera exploded") }.apply { start(); join() }
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        host.pump()
        val report = host.activities.last().get()
        assertTrue(report is CrashReportActivity)
        val views = report.window.decorView.textViews()
        // The report shows a text that contains the exception's message.
        val shown = views.first { "camera exploded" in it.text }.text.toString()

        // Clicking the view with this label must put exactly the shown report text on the
        // clipboard.
        views.first { it.text == "Raporu Kopyala" }.performClick()
        val clip = report.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertEquals(shown, clip)

        // Clicking the view with this label must start MainActivity in a new, cleared task and
        // finish the report.
        views.first { it.text == "Yeniden Başlat" }.performClick()
        val restart = shadowOf(report).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component?.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, restart.flags)
        assertTrue(report.isFinishing)
    }

    @Test fun fatalUiErrorShowsTheTrace() {
        // displayFatalErrorView is private, so it is called by reflection with a RuntimeException.
        ReflectionHelpers.callInstanceMethod<Unit>(main, "displayFatalErrorView",
            ReflectionHelpers.ClassParameter.from(Throwable::class.java, RuntimeException("no compose")))
        val texts = main.window.decorView.textViews().map { it.text.toString() }
        assertTrue(texts.contains("AselCam Başlatma Hatası"))
        assertTrue(texts.any { it.startsWith("no compose") })
    }
}
