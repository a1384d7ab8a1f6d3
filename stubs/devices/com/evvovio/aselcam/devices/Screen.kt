/*
 * Stands in for the phone's display compositor. Under Robolectric nothing draws into a virtual display; while a
 * virtual display made through MediaProjection exists (until VirtualDisplay.release() or the projection stops),
 * this shadow posts the mirrored screen into the display's surface at 30 fps, each frame stamped with its time.
 */
package com.evvovio.aselcam.devices

import android.graphics.Color
import android.hardware.display.VirtualDisplay
import android.media.projection.MediaProjection
import android.os.Handler
import android.view.Surface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(MediaProjection::class)
class CompositorProjectionShadow {
    @RealObject private lateinit var projection: MediaProjection
    @Volatile private var stopped = false

    @Implementation
    protected fun createVirtualDisplay(name: String, width: Int, height: Int, dpi: Int, flags: Int, surface: Surface?,
                                       callback: VirtualDisplay.Callback?, handler: Handler?): VirtualDisplay? {
        val display = reflector(Projection::class.java, projection)
            .createVirtualDisplay(name, width, height, dpi, flags, surface, callback, handler) ?: return null
        // release() clears the display's token
        frameThread("screen-frames", 1_000_000_000L / 30, { !stopped && display.token != null }) { n ->
            display.surface?.let { postFrame(it, Color.rgb(40, 40 + n % 8 * 20, 90)) }
        }
        return display
    }

    @Implementation
    protected fun stop() {
        stopped = true
        reflector(Projection::class.java, projection).stop()
    }

    @ForType(MediaProjection::class)
    interface Projection {
        @Direct
        fun createVirtualDisplay(name: String, width: Int, height: Int, dpi: Int, flags: Int, surface: Surface?,
                                 callback: VirtualDisplay.Callback?, handler: Handler?): VirtualDisplay?

        @Direct
        fun stop()
    }
}
