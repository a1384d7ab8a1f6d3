/*
 * The GL stage between the camera and the video encoder. The camera draws into a SurfaceTexture on an
 * OES texture; on every frame the pipeline's own thread updates the texture and draws it, turned to the
 * device's orientation, mirrored for the front camera and scaled to fill, into the encoder's input surface
 * (only while clients are connected, with the frame's timestamp as presentation time) and into the local
 * preview surface (only while the preview is enabled). All EGL and GL work runs on that thread.
 */
package com.evvovio.aselcam.encoder

import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.Matrix
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import android.view.Surface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.concurrent.CountDownLatch

/**
 * Public setters may be called from any thread. The orientation, facing and preview flags are
 * volatile and read by draw on every frame, while EGL handles, texture ids and sizes are touched
 * only inside runOnGlThread or frame callbacks. Before start, the surface setters run in place and
 * return without effect, because eglDisplay is still EGL_NO_DISPLAY.
 */
class EglVideoPipeline {
    private val TAG = "AselCam_EglPipeline"

    /**
     * draw adds this to the sensor orientation for the back camera and subtracts it for the front
     * one. For example, sensor 90 with device 90 on the back camera gives a 180 degree turn.
     */
    @Volatile
    var deviceOrientationDegrees = 0
    @Volatile
    var sensorOrientation = 90
    @Volatile
    var isFacingBack = true
    /**
     * Hiding the preview only skips drawing into it; the preview EGL surface stays alive until
     * setPreviewSurface or stop.
     */
    @Volatile
    var isPreviewEnabled = true

    /** The surface the camera draws into; null while the pipeline is stopped. */
    @Volatile
    var cameraSurface: Surface? = null
        private set

    /**
     * Asked once per frame on the GL thread. The default of false sends nothing to the encoder
     * until setHasActiveClients is called, although frames are still latched.
     */
    @Volatile
    private var hasActiveClients: () -> Boolean = { false }

    /**
     * glThread and glHandler are non-null only between start and stop; runOnGlThread treats a null
     * handler as "run here".
     */
    private var glThread: HandlerThread? = null
    private var glHandler: Handler? = null

    private var eglDisplay = EGL14.EGL_NO_DISPLAY
    private var eglContext = EGL14.EGL_NO_CONTEXT
    private var eglConfig: EGLConfig? = null
    private var encoderEglSurface = EGL14.EGL_NO_SURFACE
    private var previewEglSurface = EGL14.EGL_NO_SURFACE

    private var surfaceTexture: SurfaceTexture? = null
    /**
     * 0 means no texture exists; stop deletes it only when the value is non-zero.
     */
    private var oesTextureId = 0
    private var program = 0
    /**
     * These default sizes are overwritten by start. The camera size gives the image aspect in
     * draw, and the encoder size gives the encoder viewport and the fallback preview size.
     */
    private var cameraWidth = 1920
    private var cameraHeight = 1080
    private var encoderWidth = 1920
    private var encoderHeight = 1080

    /**
     * Refilled from SurfaceTexture.getTransformMatrix on every frame and passed to the shader as
     * uTex.
     */
    private val texMatrix = FloatArray(16)
    private val mvpMatrix = FloatArray(16)
    /**
     * GL reads vertex data from a direct buffer in native byte order; 16 floats take 64 bytes.
     */
    private val quad: FloatBuffer = ByteBuffer.allocateDirect(QUAD.size * 4)
        .order(ByteOrder.nativeOrder()).asFloatBuffer().apply { put(QUAD); position(0) }

    fun setHasActiveClients(check: () -> Boolean) {
        hasActiveClients = check
    }

    /**
     * Starts the GL thread with its EGL context, output surfaces and camera texture, and returns the surface
     * the camera draws into.
     */
    @Synchronized
    fun start(
        cameraWidth: Int,
        cameraHeight: Int,
        encoderWidth: Int,
        encoderHeight: Int,
        encoderSurface: Surface,
        previewSurface: Surface?
    ): Surface {
        // Tearing down any previous session first lets start be called again. stop returns at once
        // when no thread exists, and the lock is reentrant, so this nested call does not block.
        stop()
        this.cameraWidth = cameraWidth
        this.cameraHeight = cameraHeight
        this.encoderWidth = encoderWidth
        this.encoderHeight = encoderHeight

        val thread = HandlerThread("AselCam-GL").also { it.start() }
        glThread = thread
        glHandler = Handler(thread.looper)

        // All creation runs on the GL thread so that the context is current there. The caller
        // blocks until the camera surface is ready.
        val surface = runOnGlThread {
            setUpEgl()
            // The encoder surface is made current before any GL call because GL objects need a
            // current context. The program and texture belong to eglContext, so they also work
            // when the preview surface is current.
            encoderEglSurface = createWindowSurface(encoderSurface)
            previewSurface?.let { previewEglSurface = createWindowSurface(it) }
            makeCurrent(encoderEglSurface)
            setUpProgram()

            // The camera texture is an external OES texture with linear filtering and
            // clamp-to-edge wrapping, the wrap mode that external textures accept.
            val textures = IntArray(1)
            GLES20.glGenTextures(1, textures, 0)
            oesTextureId = textures[0]
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTextureId)
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)

            // The listener is posted to glHandler, so drawFrame always runs on the GL thread, and
            // the default buffer size sets the size the camera renders at.
            val st = SurfaceTexture(oesTextureId)
            st.setDefaultBufferSize(cameraWidth, cameraHeight)
            st.setOnFrameAvailableListener({ drawFrame() }, glHandler)
            surfaceTexture = st
            Surface(st)
        }
        // Published only after the GL thread has finished, so readers never see a surface whose
        // SurfaceTexture is half set up.
        cameraSurface = surface
        Log.i(TAG, "Pipeline started: camera ${cameraWidth}x$cameraHeight -> encoder ${encoderWidth}x$encoderHeight")
        return surface
    }

    /** Releases everything and ends the GL thread; safe to call when the pipeline never started. */
    @Synchronized
    fun stop() {
        // Returns early when the pipeline never started or is already stopped.
        val thread = glThread ?: return
        runOnGlThread {
            // Frame callbacks already queued on the handler find surfaceTexture null afterwards
            // and return.
            surfaceTexture?.setOnFrameAvailableListener(null)
            surfaceTexture?.release()
            surfaceTexture = null
            cameraSurface?.release()
            if (oesTextureId != 0) GLES20.glDeleteTextures(1, intArrayOf(oesTextureId), 0)
            if (program != 0) GLES20.glDeleteProgram(program)
            oesTextureId = 0
            program = 0
            releaseEgl()
        }
        // quitSafely still runs messages that are already due. join is skipped when stop runs on
        // the GL thread itself, because a thread waiting for itself would never return.
        cameraSurface = null
        glHandler = null
        glThread = null
        thread.quitSafely()
        if (thread !== Thread.currentThread()) thread.join()
        Log.i(TAG, "Pipeline stopped")
    }

    /** Swaps the encoder's input surface of a running pipeline. */
    fun setEncoderSurface(surface: Surface, width: Int, height: Int) {
        // The context is detached before the old surface is destroyed, so no current surface gets
        // destroyed; the next drawFrame makes the new surface current.
        runOnGlThread {
            // A stopped pipeline ignores the call.
            if (eglDisplay == EGL14.EGL_NO_DISPLAY) return@runOnGlThread
            makeCurrent(EGL14.EGL_NO_SURFACE)
            destroySurface(encoderEglSurface)
            encoderEglSurface = createWindowSurface(surface)
            encoderWidth = width
            encoderHeight = height
        }
    }

    /** Sets or clears the preview output of a running pipeline. */
    fun setPreviewSurface(surface: Surface?) {
        // Passing null leaves EGL_NO_SURFACE, which drawFrame treats as "no preview".
        runOnGlThread {
            if (eglDisplay == EGL14.EGL_NO_DISPLAY) return@runOnGlThread
            makeCurrent(EGL14.EGL_NO_SURFACE)
            destroySurface(previewEglSurface)
            previewEglSurface = EGL14.EGL_NO_SURFACE
            if (surface != null) previewEglSurface = createWindowSurface(surface)
        }
    }

    /**
     * Orientation and facing are written on the caller's thread through volatile fields. The sizes
     * are written on the GL thread, so they change between two frames and never during a draw.
     */
    fun updateCameraBufferSize(cameraWidth: Int, cameraHeight: Int, sensorOrientation: Int, isFacingBack: Boolean) {
        this.sensorOrientation = sensorOrientation
        this.isFacingBack = isFacingBack
        runOnGlThread {
            this.cameraWidth = cameraWidth
            this.cameraHeight = cameraHeight
            surfaceTexture?.setDefaultBufferSize(cameraWidth, cameraHeight)
        }
    }

    fun setPreviewEnabledState(enabled: Boolean) {
        isPreviewEnabled = enabled
    }

    // ─── GL thread ────────────────────────────────────────────────────────────

    private fun drawFrame() {
        // Returns when a callback arrives after stop.
        val st = surfaceTexture ?: return
        try {
            // The encoder surface is made current again on every frame, since the preview branch
            // of the previous frame left the preview surface current.
            makeCurrent(encoderEglSurface)
            // The newest camera frame is latched on every callback, even with no clients and no
            // preview, so camera frames keep flowing.
            st.updateTexImage()
            st.getTransformMatrix(texMatrix)

            if (hasActiveClients()) {
                draw(encoderWidth, encoderHeight)
                // SurfaceTexture timestamps are in nanoseconds, the unit
                // eglPresentationTimeANDROID expects.
                EGLExt.eglPresentationTimeANDROID(eglDisplay, encoderEglSurface, st.timestamp)
                EGL14.eglSwapBuffers(eglDisplay, encoderEglSurface)
            }
            if (isPreviewEnabled && previewEglSurface != EGL14.EGL_NO_SURFACE) {
                makeCurrent(previewEglSurface)
                // The preview surface's real size is queried on every frame, and the encoder size
                // is used when the query yields 0 or less.
                draw(querySize(previewEglSurface, EGL14.EGL_WIDTH, encoderWidth),
                    querySize(previewEglSurface, EGL14.EGL_HEIGHT, encoderHeight))
                EGL14.eglSwapBuffers(eglDisplay, previewEglSurface)
            }
        } catch (e: Exception) {
            // A failing frame is only logged; the next callback tries again.
            Log.w(TAG, "Frame draw error: ${e.message}")
        }
    }

    private fun draw(width: Int, height: Int) {
        val front = !isFacingBack
        val d = deviceOrientationDegrees
        // The 360 keeps the sum non-negative when the front camera subtracts. For example, a front
        // sensor at 270 with the device at 90 gives (270 - 90 + 360) % 360 = 180.
        val rotation = (sensorOrientation + (if (front) -d else d) + 360) % 360
        // After a quarter turn the camera image's sides swap; scale the longer relative side so the image
        // covers the whole output (centre crop).
        val imageAspect = if (rotation % 180 == 0) cameraWidth.toFloat() / cameraHeight else cameraHeight.toFloat() / cameraWidth
        val outputAspect = width.toFloat() / height
        // Example: a 1920x1080 camera at rotation 90 has an image aspect of 0.5625. A 1920x1080
        // output has an aspect of 1.778, so scaleX = 1 and scaleY = 1.778 / 0.5625 ≈ 3.16, which
        // crops the top and bottom. A 1080x1920 output gives 1 and 1.
        val scaleX = if (imageAspect > outputAspect) imageAspect / outputAspect else 1f
        val scaleY = if (imageAspect > outputAspect) 1f else outputAspect / imageAspect
        Matrix.setIdentityM(mvpMatrix, 0)
        // Negating the X scale mirrors the front camera. Because the scale multiplies after the
        // rotation, the mirror is applied in output space.
        Matrix.scaleM(mvpMatrix, 0, if (front) -scaleX else scaleX, scaleY, 1f)
        // rotateM is given the negated angle, so the quad turns clockwise by rotation degrees.
        Matrix.rotateM(mvpMatrix, 0, -rotation.toFloat(), 0f, 0f, 1f)

        GLES20.glViewport(0, 0, width, height)
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        GLES20.glUseProgram(program)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTextureId)
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMvp"), 1, false, mvpMatrix, 0)
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTex"), 1, false, texMatrix, 0)
        val pos = GLES20.glGetAttribLocation(program, "aPos")
        val tex = GLES20.glGetAttribLocation(program, "aTex")
        // Position and texture coordinates are interleaved with a stride of 16 bytes (4 floats):
        // positions start at float 0, coordinates at float 2.
        quad.position(0)
        GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 16, quad)
        GLES20.glEnableVertexAttribArray(pos)
        quad.position(2)
        GLES20.glVertexAttribPointer(tex, 2, GLES20.GL_FLOAT, false, 16, quad)
        GLES20.glEnableVertexAttribArray(tex)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    private fun setUpEgl() {
        // Asks for one RGBA8888 config that renders with ES 2 and is recordable, which window
        // surfaces feeding a video encoder need; the first match is used.
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        val version = IntArray(2)
        EGL14.eglInitialize(eglDisplay, version, 0, version, 1)
        val attribs = intArrayOf(
            EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGLExt.EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE
        )
        val configs = arrayOfNulls<EGLConfig>(1)
        EGL14.eglChooseConfig(eglDisplay, attribs, 0, configs, 0, 1, IntArray(1), 0)
        eglConfig = configs[0]
        // The ES 2 context shares objects with no other context.
        eglContext = EGL14.eglCreateContext(
            eglDisplay, eglConfig, EGL14.EGL_NO_CONTEXT,
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0
        )
    }

    private fun setUpProgram() {
        program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER))
        GLES20.glAttachShader(program, compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER))
        GLES20.glLinkProgram(program)
    }

    private fun compileShader(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        return shader
    }

    private fun createWindowSurface(surface: Surface): EGLSurface =
        EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, surface, intArrayOf(EGL14.EGL_NONE), 0)

    /**
     * EGL_NO_SURFACE is paired with EGL_NO_CONTEXT, which releases the context from this thread.
     * Any other surface is bound for both drawing and reading with the pipeline's context.
     */
    private fun makeCurrent(surface: EGLSurface) {
        EGL14.eglMakeCurrent(eglDisplay, surface, surface, if (surface == EGL14.EGL_NO_SURFACE) EGL14.EGL_NO_CONTEXT else eglContext)
    }

    /**
     * A positive queried size wins; otherwise the given fallback is returned.
     */
    private fun querySize(surface: EGLSurface, what: Int, fallback: Int): Int {
        val value = IntArray(1)
        EGL14.eglQuerySurface(eglDisplay, surface, what, value, 0)
        return if (value[0] > 0) value[0] else fallback
    }

    /**
     * Ignores EGL_NO_SURFACE, so fields that were never set can be passed.
     */
    private fun destroySurface(surface: EGLSurface) {
        if (surface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(eglDisplay, surface)
    }

    /**
     * Resetting the handles to their NO_ values marks the pipeline as stopped for the checks in
     * setEncoderSurface and setPreviewSurface, and makes a second call return at once.
     */
    private fun releaseEgl() {
        if (eglDisplay == EGL14.EGL_NO_DISPLAY) return
        makeCurrent(EGL14.EGL_NO_SURFACE)
        destroySurface(encoderEglSurface)
        destroySurface(previewEglSurface)
        EGL14.eglDestroyContext(eglDisplay, eglContext)
        EGL14.eglTerminate(eglDisplay)
        encoderEglSurface = EGL14.EGL_NO_SURFACE
        previewEglSurface = EGL14.EGL_NO_SURFACE
        eglContext = EGL14.EGL_NO_CONTEXT
        eglDisplay = EGL14.EGL_NO_DISPLAY
    }

    /** Runs [block] on the GL thread and waits for it; runs it in place when no GL thread exists. */
    private fun <T> runOnGlThread(block: () -> T): T {
        val handler = glHandler
        if (handler == null || Looper.myLooper() == handler.looper) return block()
        val latch = CountDownLatch(1)
        var result: Result<T>? = null
        if (!handler.post { result = runCatching(block); latch.countDown() }) return block()
        latch.await()
        return result!!.getOrThrow()
    }

    /**
     * The s,t corner coordinates run from 0 to 1 and are adjusted per frame by texMatrix.
     */
    companion object {
        // x, y, s, t for a full-screen triangle strip
        private val QUAD = floatArrayOf(
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f
        )

        /**
         * uMvp places the quad (rotate, scale, mirror) and uTex maps texture coordinates into the
         * camera buffer.
         */
        private const val VERTEX_SHADER = """
            uniform mat4 uMvp;
            uniform mat4 uTex;
            attribute vec4 aPos;
            attribute vec4 aTex;
            varying vec2 vTex;
            void main() {
                gl_Position = uMvp * aPos;
                vTex = (uTex * aTex).xy;
            }
        """

        /**
         * sTex is never set, so it keeps its default of 0, the texture unit where draw binds the
         * camera texture.
         */
        private const val FRAGMENT_SHADER = """
            #extension GL_OES_EGL_image_external : require
            precision mediump float;
            varying vec2 vTex;
            uniform samplerExternalOES sTex;
            void main() {
                gl_FragColor = texture2D(sTex, vTex);
            }
        """
    }
}
