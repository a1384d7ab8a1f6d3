/*
 * Immutable description of one camera: its facing, sensor orientation, output sizes, frame-rate
 * ranges, zoom limit and flash presence.
 */
package com.evvovio.aselcam.camera

import android.util.Range
import android.util.Size

data class CameraInfo(
    val id: String,
    val name: String,
    val isFacingBack: Boolean,
    val sensorOrientation: Int,
    val supportedResolutions: List<Size>,
    val supportedFpsRanges: List<Range<Int>>,
    val maxZoom: Float,
    val hasFlash: Boolean
)
