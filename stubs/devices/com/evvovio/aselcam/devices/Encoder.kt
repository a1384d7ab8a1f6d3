/*
 * Stands in for the phone's hardware video encoder and its EGL window surfaces. MediaCodec gets an input
 * Surface; eglSwapBuffers on an EGL window made from that Surface turns into encoder output: a codec-config
 * buffer first, then a key frame, then delta frames, with a key frame again whenever a sync frame is requested
 * (setParameters with PARAMETER_KEY_REQUEST_SYNC_FRAME); a frame posted into the input Surface (postFrame) does
 * the same. Each EGL window surface gets its own handle, so swaps are counted per target Surface (encoder input
 * or preview).
 */
package com.evvovio.aselcam.devices

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.view.Surface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowEGL14
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.util.ReflectionHelpers
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

@Implements(MediaCodec::class)
class SurfaceEncoderShadow : ShadowMediaCodec() {
    @RealObject lateinit var codec: MediaCodec
    @Volatile private var syncRequested = true
    @Volatile private var configSent = false

    @Implementation
    protected fun createInputSurface(): Surface = Surface(SurfaceTexture(0)).also { Egl.encoders[it] = this }

    /** MediaCodec.setParameters(Bundle) ends in this private native method. */
    @Implementation
    protected fun setParameters(keys: Array<String>, values: Array<Any>) {
        if (MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME in keys) syncRequested = true
    }

    @Synchronized
    fun frameRendered(ptsUs: Long) {
        if (!configSent) configSent = queue(SPS_PPS, ptsUs, MediaCodec.BUFFER_FLAG_CODEC_CONFIG)
        val key = syncRequested
        if (queue(if (key) IDR else P, ptsUs, if (key) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0) && key) syncRequested = false
    }

    private fun queue(bytes: ByteArray, ptsUs: Long, flags: Int): Boolean = try {
        val idx = codec.dequeueInputBuffer(100_000)
        if (idx >= 0) {
            codec.getInputBuffer(idx)!!.put(bytes)
            codec.queueInputBuffer(idx, 0, bytes.size, ptsUs, flags)
        }
        idx >= 0 // codec full: frame dropped, like a real encoder under back-pressure
    } catch (_: IllegalStateException) { false } // codec stopped meanwhile

    companion object {
        val SPS_PPS = byteArrayOf(0, 0, 0, 1, 0x67, 0x42, 0, 0x1f, 0, 0, 0, 1, 0x68, 0xce.toByte(), 0x3c, 0x80.toByte())
        val IDR = byteArrayOf(0, 0, 0, 1, 0x65, 0x88.toByte(), 0x84.toByte(), 0, 0x33)
        val P = byteArrayOf(0, 0, 0, 1, 0x41, 0x9a.toByte(), 0x02)
    }
}

/** EGL window surfaces: one handle per window, swaps counted per Surface and fed to the encoder when it is one. */
@Implements(EGL14::class)
class WindowEGL14Shadow : ShadowEGL14() {
    companion object {
        /** As the native library does: the EGL_NO_* constants are objects with handle 0, not null. */
        @JvmStatic @Implementation(methodName = "_nativeClassInit")
        fun classInit() {
            listOf("EGL_NO_CONTEXT" to EGLContext::class.java, "EGL_NO_DISPLAY" to EGLDisplay::class.java, "EGL_NO_SURFACE" to EGLSurface::class.java)
                .forEach { (name, cls) -> ReflectionHelpers.setStaticField(EGL14::class.java, name, handle(cls, 0)) }
        }

        private fun <T> handle(cls: Class<T>, id: Long): T = ReflectionHelpers.callConstructor(cls, ReflectionHelpers.ClassParameter.from(java.lang.Long.TYPE, id))

        @JvmStatic @Implementation(methodName = "eglCreateWindowSurface")
        fun createWindow(dpy: EGLDisplay?, config: EGLConfig?, win: Any?, attribs: IntArray?, offset: Int): EGLSurface {
            val id = Egl.ids.incrementAndGet()
            (win as? Surface)?.let { Egl.windows[id] = it }
            return handle(EGLSurface::class.java, id)
        }

        @JvmStatic @Implementation(methodName = "eglDestroySurface")
        fun destroy(dpy: EGLDisplay?, surface: EGLSurface): Boolean = Egl.windows.remove(surface.nativeHandle) != null

        @JvmStatic @Implementation(methodName = "eglSwapBuffers")
        fun swap(dpy: EGLDisplay?, surface: EGLSurface): Boolean {
            val win = Egl.windows[surface.nativeHandle] ?: return false
            Egl.swaps.getOrPut(win) { AtomicInteger() }.incrementAndGet()
            Egl.encoders[win]?.frameRendered((Egl.pts[surface.nativeHandle] ?: System.nanoTime()) / 1000)
            return true
        }
    }
}

@Implements(EGLExt::class)
class PresentationTimeEGLExtShadow {
    companion object {
        @JvmStatic @Implementation
        fun eglPresentationTimeANDROID(dpy: EGLDisplay?, surface: EGLSurface, time: Long): Boolean {
            Egl.pts[surface.nativeHandle] = time
            return true
        }
    }
}

object Egl {
    val ids = AtomicLong(1000)
    val windows = ConcurrentHashMap<Long, Surface>()
    val pts = ConcurrentHashMap<Long, Long>()
    val encoders: MutableMap<Surface, SurfaceEncoderShadow> = Collections.synchronizedMap(WeakHashMap())
    val swaps: MutableMap<Surface, AtomicInteger> = Collections.synchronizedMap(WeakHashMap())

    /** eglSwapBuffers calls so far on EGL windows made from [surface]. */
    fun swapsOn(surface: Surface?): Int = surface?.let { swaps[it]?.get() } ?: 0

    fun reset() { windows.clear(); pts.clear(); encoders.clear(); swaps.clear() }
}
