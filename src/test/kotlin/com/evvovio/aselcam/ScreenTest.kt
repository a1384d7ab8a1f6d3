/*
 * Drives the Compose screen against the real service: toolbar toggles and the mic slider,
 * copying the adb tunnel command, switching language, the blackout overlay, and
 * streaming started and stopped with the screen's settings.
 */
package com.evvovio.aselcam

import android.content.ClipboardManager
import android.util.Size
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import com.evvovio.aselcam.service.CameraStreamService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The service rule is the outer rule, so the service is created, listening and bindable before the
 * activity launches. The service is destroyed only after the activity.
 */
@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    val services = ServiceRule()
    val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(services).around(compose)

    /**
     * Scrolls first because the target may be off screen in the scrollable layout.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test fun startsWithTheChosenSettingsAndStopButtonEndsIt() {
        listOf("Front Camera (1)", "4:3 Landscape", "960x720", "24", "H.265 (HEVC)", "START STREAM").forEach(::click)
        val s = services.service
        assertTrue(CameraStreamService.isStreamingGlobal.value)
        assertNotNull(shadowOf(s).lastForegroundNotification)
        assertEquals("1", s.cameraSession.currentCameraId)
        assertEquals(Size(960, 720), s.cameraSession.currentResolution)
        assertEquals(listOf(960, 720, 24, 4_000_000, "hevc"), s.videoEncoder.run { listOf(currentWidth, currentHeight, currentFps, currentBitrate, currentCodec) })
        assertNotNull(s.eglPipeline.cameraSurface)
        // The 1500 ms read timeout is how long countUntilQuiet waits before it calls the stream
        // quiet.
        MediaClient(timeoutMs = 1500).use { client ->
            client.readUntil { p -> p.any { it.type == 2 && it.flags == 1 } && p.any { it.type == 3 } } // HEVC key frame, microphone
            click("STOP STREAM")
            assertFalse(CameraStreamService.isStreamingGlobal.value)
            // Packets already in flight may still arrive. Reaching 100 means the stream kept
            // going, so the assertion fails.
            val after = client.countUntilQuiet() // packets already in flight, then nothing more comes
            assertTrue("packets after stop: $after", after < 100)
        }
    }

    @Test fun toolbarAndMicVolumeReachTheService() {
        val s = services.service
        // Each toolbar click flips a flag from its default: preview true to false, mute false to
        // true, torch false to true, camera true to false. Each flag is checked both globally and
        // in the component that acts on it.
        click("Preview")
        assertFalse(CameraStreamService.isPreviewGlobal.value); assertFalse(s.cameraSession.isPreviewEnabled)
        click("Mic")
        assertTrue(CameraStreamService.isMutedGlobal.value); assertTrue(s.audioEncoder.isMuted)
        click("Flash")
        assertTrue(CameraStreamService.isTorchGlobal.value); assertTrue(s.cameraSession.isTorchEnabled)
        click("Camera")
        assertFalse(CameraStreamService.isCameraEnabledGlobal.value)
        // Sets the slider directly through its semantics action. The encoder gain must follow to
        // within 0.01.
        compose.onNodeWithTag("mic_vol").performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(1.5f) }
        assertEquals(1.5f, s.audioEncoder.gain, 0.01f)
    }

    @Test fun copiesTheTunnelCommand() {
        val command = "adb forward tcp:4747 tcp:4747 && adb forward tcp:4748 tcp:4748"
        // Several nodes read Copy, and the last one copies the tunnel command. It forwards both
        // ports, 4747 and 4748.
        compose.onAllNodesWithText("Copy").onLast().performScrollTo().performClick()
        val clipboard = compose.activity.getSystemService(ClipboardManager::class.java)
        assertEquals(command, clipboard!!.primaryClip!!.getItemAt(0).text.toString())
        // The toast repeats the copied command.
        assertEquals("$command copied", ShadowToast.getTextOfLatestToast())
    }

    @Test fun languagePickerChangesTexts() {
        // EN first so the TR check starts from a known language. ServiceRule restores the previous
        // language after the test.
        click("🇬🇧 EN")
        compose.onNodeWithText("START STREAM").assertExists()
        click("🇹🇷 TR")
        compose.onNodeWithText("YAYINI BAŞLAT").assertExists()
    }

    @Test fun blackoutOverlayWakesOnTap() {
        val title = "Screen Blacked Out (AMOLED + LED Save)"
        // Turns the blackout on. Tapping the overlay's title must clear the flag and remove the
        // overlay.
        click("◐")
        assertTrue(CameraStreamService.isBlackoutGlobal.value)
        compose.onNodeWithText(title).performClick()
        assertFalse(CameraStreamService.isBlackoutGlobal.value)
        compose.onNodeWithText(title).assertDoesNotExist()
    }
}
