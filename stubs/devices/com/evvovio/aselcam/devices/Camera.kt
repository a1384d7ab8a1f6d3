/*
 * Stands in for the phone's camera hardware. Robolectric's camera2 session accepts repeating requests but
 * produces no frames; while a repeating request runs, this shadow draws frames into the request's target
 * surfaces at the request's AE target fps (upper bound) and stamps each frame with its capture time, until the
 * request is stopped or replaced, or the session or device is closed.
 */
package com.evvovio.aselcam.devices

import android.graphics.Color
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.os.Handler
import android.view.Surface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowSurface
import org.robolectric.shadows.ShadowSurfaceTexture
import org.robolectric.util.ReflectionHelpers

@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
class CameraSessionShadow : ShadowCameraCaptureSessionImpl() {
    @RealObject lateinit var session: CameraCaptureSession
    @Volatile private var frames: Thread? = null

    @Implementation
    override fun setRepeatingRequest(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
        stopFrames()
        val targets = ReflectionHelpers.callInstanceMethod<Collection<Surface>>(request, "getTargets").toList()
        val periodNs = 1_000_000_000L / (request.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE)?.upper ?: 30)
        val device = ReflectionHelpers.getField<Any>(session, "mDeviceImpl")
        frames = Thread({
            var n = 0
            var next = System.nanoTime()
            try {
                while (!ReflectionHelpers.getField<Boolean>(Shadow.extract<Any>(device), "closed")) {
                    targets.forEach { draw(it, n) }
                    n++
                    next += periodNs
                    Thread.sleep(maxOf(0L, (next - System.nanoTime()) / 1_000_000))
                }
            } catch (_: InterruptedException) {}
        }, "camera-frames").apply { isDaemon = true; start() }
        return super.setRepeatingRequest(request, callback, handler)
    }

    @Implementation
    protected fun stopRepeating() = stopFrames()

    @Implementation
    override fun close() {
        stopFrames()
        super.close()
    }

    private fun stopFrames() {
        frames?.let { if (it !== Thread.currentThread()) { it.interrupt(); it.join(1000) } }
        frames = null
    }

    /** One frame: a colour that changes per frame, stamped with the capture time like a real sensor readout. */
    private fun draw(surface: Surface, n: Int) {
        if (!surface.isValid) return
        try {
            (Shadow.extract<Any>(surface) as? ShadowSurface)?.surfaceTexture?.let { Shadow.extract<FrameTimeTextureShadow>(it).lastFrameNs = System.nanoTime() }
            val canvas = surface.lockCanvas(null)
            canvas.drawColor(Color.rgb(n * 7 % 256, 128, 255 - n * 7 % 256))
            surface.unlockCanvasAndPost(canvas)
        } catch (_: IllegalStateException) { // released while drawing
        } catch (_: IllegalArgumentException) {}
    }
}

/** SurfaceTexture timestamp: the capture time of the last frame posted into it (0 before any frame). */
@Implements(SurfaceTexture::class)
class FrameTimeTextureShadow : ShadowSurfaceTexture() {
    @Volatile var lastFrameNs = 0L

    @Implementation
    protected fun getTimestamp(): Long = lastFrameNs
}
