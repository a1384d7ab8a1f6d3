/*
 * Stands in for the phone's camera hardware. Robolectric's camera2 session accepts repeating requests but
 * produces no frames; while a repeating request runs, this shadow draws frames into the request's target
 * surfaces at the request's AE target fps (upper bound) and stamps each frame with its capture time, until the
 * request is stopped or replaced, or the session or device is closed. Requests are replaced atomically, so at
 * most one frame thread runs per session, whichever threads set them.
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

    @Synchronized @Implementation
    override fun setRepeatingRequest(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
        stopFrames()
        val targets = ReflectionHelpers.callInstanceMethod<Collection<Surface>>(request, "getTargets").toList()
        val periodNs = 1_000_000_000L / (request.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE)?.upper ?: 30)
        val device = ReflectionHelpers.getField<Any>(session, "mDeviceImpl")
        frames = frameThread("camera-frames", periodNs, { !ReflectionHelpers.getField<Boolean>(Shadow.extract<Any>(device), "closed") }) { n ->
            targets.forEach { postFrame(it, Color.rgb(n * 7 % 256, 128, 255 - n * 7 % 256)) }
        }
        return super.setRepeatingRequest(request, callback, handler)
    }

    @Synchronized @Implementation
    protected fun stopRepeating() = stopFrames()

    @Synchronized @Implementation
    override fun close() {
        stopFrames()
        super.close()
    }

    @Synchronized
    private fun stopFrames() {
        frames?.let { if (it !== Thread.currentThread()) { it.interrupt(); it.join(1000) } }
        frames = null
    }
}

/** Starts a daemon thread that calls [frame] with the frame number every [periodNs] while [running] holds, until interrupted. */
internal fun frameThread(name: String, periodNs: Long, running: () -> Boolean, frame: (Int) -> Unit): Thread = Thread({
    var n = 0
    var next = System.nanoTime()
    try {
        while (running()) {
            frame(n++)
            next += periodNs
            Thread.sleep(maxOf(0L, (next - System.nanoTime()) / 1_000_000))
        }
    } catch (_: InterruptedException) {}
}, name).apply { isDaemon = true; start() }

/**
 * Posts one frame of [color] into [surface], stamped with its time like a sensor readout or a composed screen;
 * in an encoder's input surface it becomes encoder output, as an EGL swap on it does.
 */
internal fun postFrame(surface: Surface, color: Int) {
    if (!surface.isValid) return
    val now = System.nanoTime()
    try {
        (Shadow.extract<Any>(surface) as? ShadowSurface)?.surfaceTexture?.let { Shadow.extract<FrameTimeTextureShadow>(it).lastFrameNs = now }
        val canvas = surface.lockCanvas(null)
        canvas.drawColor(color)
        surface.unlockCanvasAndPost(canvas)
        Egl.encoders[surface]?.frameRendered(now / 1000)
    } catch (_: IllegalStateException) { // released while drawing
    } catch (_: IllegalArgumentException) {}
}

/** SurfaceTexture timestamp: the capture time of the last frame posted into it (0 before any frame). */
@Implements(SurfaceTexture::class)
class FrameTimeTextureShadow : ShadowSurfaceTexture() {
    @Volatile var lastFrameNs = 0L

    @Implementation
    protected fun getTimestamp(): Long = lastFrameNs
}
