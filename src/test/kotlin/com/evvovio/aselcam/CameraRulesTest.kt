/*
 * Checks CameraManagerHelper's size and fps choices against one back camera that offers four sizes
 * and three fps ranges.
 */
package com.evvovio.aselcam

import android.util.Range
import android.util.Size
import com.evvovio.aselcam.camera.CameraInfo
import com.evvovio.aselcam.camera.CameraManagerHelper.findBestFpsRange
import com.evvovio.aselcam.camera.CameraManagerHelper.findBestMatchingResolution
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules that turn a requested stream size and fps into what the camera offers. */
class CameraRulesTest {
    private val camera = CameraInfo(
        "0", "", true, 90,
        listOf(Size(3840, 2160), Size(1920, 1080), Size(1280, 720), Size(640, 480)),
        listOf(Range(30, 30), Range(15, 24), Range(24, 24)), 8f, true
    )

    @Test fun resolutionIsExactThenSmallestCoveringThenNearest() {
        // A portrait request of 720x1280 is matched as landscape 1280x720.
        assertEquals(Size(1280, 720), findBestMatchingResolution(camera, 720, 1280)) // portrait asks for the landscape size
        // 1440x1080 has no exact match, so the smallest size covering it, 1920x1080, wins.
        assertEquals(Size(1920, 1080), findBestMatchingResolution(camera, 1440, 1080))
        // No size covers 4000x3000, so the nearest, 3840x2160, is chosen.
        assertEquals(Size(3840, 2160), findBestMatchingResolution(camera, 4000, 3000))
    }

    @Test fun fpsRangeIsFixedThenEndingAtTargetThenFirst() {
        assertEquals(Range(24, 24), findBestFpsRange(camera, 24))
        assertEquals(Range(30, 30), findBestFpsRange(camera, 30))
        // Without a fixed 24-24 range, the range ending at 24 is chosen.
        assertEquals(Range(15, 24), findBestFpsRange(camera.copy(supportedFpsRanges = listOf(Range(30, 30), Range(15, 24))), 24))
        // No range fits 60, so the first listed range is returned.
        assertEquals(Range(30, 30), findBestFpsRange(camera, 60))
    }
}
