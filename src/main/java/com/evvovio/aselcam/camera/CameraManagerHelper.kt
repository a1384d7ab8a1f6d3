/*
 * Builds CameraInfo entries from the Camera2 CameraManager and picks a frame-rate range and an
 * output size from them. getAvailableCameras reads each camera's characteristics, fills gaps with
 * fixed defaults, and always returns at least one entry by falling back to a single synthetic
 * camera. The two finder methods only read a CameraInfo's lists. They rely on the order
 * getAvailableCameras gives them: sizes largest area first and fps ranges highest upper bound
 * first.
 */
package com.evvovio.aselcam.camera

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaCodec
import android.os.Build
import android.util.Range
import android.util.Size
import kotlin.math.abs

object CameraManagerHelper {

    fun getAvailableCameras(context: Context): List<CameraInfo> {
        val list = ArrayList<CameraInfo>()
        // The outer catch covers failures before the loop, while per-camera failures are caught
        // inside so one bad camera does not drop the rest.
        try {
            val manager = context.getSystemService(Context.CAMERA_SERVICE) as? CameraManager
                ?: return fallbackCameras()

            // If the id list cannot be read, the loop runs zero times and the fallback camera is
            // returned.
            val cameraIds = try { manager.cameraIdList } catch (t: Throwable) { emptyArray() }

            for (cameraId in cameraIds) {
                try {
                    val chars = manager.getCameraCharacteristics(cameraId)
                    // A camera that reports no facing is skipped rather than given a default
                    // facing.
                    val lensFacing = chars.get(CameraCharacteristics.LENS_FACING) ?: continue
                    // Any facing other than back, including external, gets the front label.
                    val isFacingBack = lensFacing == CameraCharacteristics.LENS_FACING_BACK
                    val name = if (isFacingBack) "Arka Kamera ($cameraId)" else "Ön Kamera ($cameraId)"
                    val orientation = chars.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90

                    val configs = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                    val resolutions = ArrayList<Size>()
                    if (configs != null) {
                        val surfaceSizes = configs.getOutputSizes(MediaCodec::class.java) ?: emptyArray()
                        val imageSizes = configs.getOutputSizes(ImageFormat.PRIVATE) ?: emptyArray()
                        val allSizes = surfaceSizes.toList() + imageSizes.toList()
                        // Sizes from both queries are merged, duplicates by dimensions are
                        // dropped, and anything under 640x360 is discarded; for example 1920x1080,
                        // 640x480 and 320x240 become 1920x1080 and 640x480.
                        val filtered = allSizes.distinctBy { "${it.width}x${it.height}" }.filter { it.width >= 640 && it.height >= 360 }
                        resolutions.addAll(filtered.sortedByDescending { it.width * it.height })
                    }
                    // When there is no configuration map or every size was filtered out, a fixed
                    // 16:9 list is used instead.
                    if (resolutions.isEmpty()) {
                        resolutions.addAll(listOf(Size(3840, 2160), Size(1920, 1080), Size(1280, 720), Size(854, 480)))
                    }

                    // Sorting by upper bound puts the fastest range first, which findBestFpsRange
                    // falls back to last.
                    val fpsRanges = chars.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)?.toList()?.sortedByDescending { it.upper }
                    val validFpsRanges = fpsRanges ?: listOf(Range(30, 30), Range(15, 30))

                    // The zoom ratio range exists only from API 30; below that, or when it is
                    // absent, the max digital zoom is used, with 10 as the default.
                    val maxZoom = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        chars.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE)?.upper ?: chars.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) ?: 10f
                    } else {
                        chars.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) ?: 10f
                    }

                    val hasFlash = chars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) ?: false

                    list.add(CameraInfo(cameraId, name, isFacingBack, orientation, resolutions, validFpsRanges, maxZoom, hasFlash))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }

        // Callers never receive an empty list.
        if (list.isEmpty()) {
            list.addAll(fallbackCameras())
        }
        return list
    }

    private fun fallbackCameras(): List<CameraInfo> {
        return listOf(CameraInfo("0", "Varsayılan Kamera", true, 90, listOf(Size(1920, 1080), Size(1280, 720), Size(640, 480)), listOf(Range(30, 30), Range(15, 30)), 4.0f, false))
    }

    fun findBestFpsRange(camera: CameraInfo, targetFps: Int): Range<Int> {
        // Matches are tried in order: a fixed range at the target, then any range ending at the
        // target, then the first range. For example, target 24 with [30,30] and [15,24] returns
        // [15,24]. A new range at the target is built only when the list is empty.
        val exact = camera.supportedFpsRanges.find { it.lower == targetFps && it.upper == targetFps }
        if (exact != null) return exact
        val upper = camera.supportedFpsRanges.find { it.upper == targetFps }
        if (upper != null) return upper
        return camera.supportedFpsRanges.firstOrNull() ?: Range(targetFps, targetFps)
    }

    fun findBestMatchingResolution(camera: CameraInfo, targetWidth: Int, targetHeight: Int): Size {
        // The longer side is compared as width, so a 1080x1920 request is treated as 1920x1080.
        val normalizedTargetWidth = Math.max(targetWidth, targetHeight)
        val normalizedTargetHeight = Math.min(targetWidth, targetHeight)
        val exactMatch = camera.supportedResolutions.find { it.width == normalizedTargetWidth && it.height == normalizedTargetHeight }
        if (exactMatch != null) return exactMatch
        // Among sizes that cover the target in both dimensions, the smallest area wins; for
        // example, target 1280x720 with 3840x2160 and 1920x1080 yields 1920x1080.
        val largeEnough = camera.supportedResolutions.filter { it.width >= normalizedTargetWidth && it.height >= normalizedTargetHeight }
        if (largeEnough.isNotEmpty()) return largeEnough.minByOrNull { it.width * it.height }!!
        // Otherwise the size with the nearest area is chosen, and the normalized target itself is
        // returned only when the list is empty.
        val targetArea = normalizedTargetWidth * normalizedTargetHeight
        return camera.supportedResolutions.minByOrNull { abs((it.width * it.height) - targetArea) } ?: Size(normalizedTargetWidth, normalizedTargetHeight)
    }
}
