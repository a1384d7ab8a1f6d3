package com.evvovio.aselcam.screen

import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Surface

/**
 * Manages screen mirroring through MediaProjection, rendering the screen
 * into a virtual display on a caller-supplied surface.
 */
class ScreenMirrorManager(private val context: Context) {

    private val TAG = "AselCam_ScreenMirror"
    
    private val projectionManager by lazy {
        context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
    }

    private var mediaProjection: MediaProjection? = null
    private var virtualDisplay: VirtualDisplay? = null
    
    @Volatile
    var isMirroring = false
        private set

    /**
     * Invoked when MediaProjection.Callback.onStop fires for the projection in use.
     */
    var onMirrorStopped: (() -> Unit)? = null

    /**
     * Starts the screen mirroring capture session with the projection permission result.
     */
    @Synchronized
    fun start(
        resultCode: Int,
        data: Intent,
        targetSurface: Surface,
        width: Int,
        height: Int,
        densityDpi: Int
    ): Boolean {
        stop() // Clean up any existing sessions

        return try {
            Log.i(TAG, "Starting screen mirror virtual display: ${width}x$height @ ${densityDpi}dpi")
            val proj = projectionManager.getMediaProjection(resultCode, data)
                ?: run {
                    Log.e(TAG, "getMediaProjection returned null")
                    return false
                }

            val handler = Handler(Looper.getMainLooper())
            // Stored before anything else can fail, so stop() can end the projection.
            mediaProjection = proj

            // Register the stop callback before creating the virtual display
            proj.registerCallback(object : MediaProjection.Callback() {
                override fun onStop() {
                    Log.i(TAG, "MediaProjection was stopped by user or system")
                    synchronized(this@ScreenMirrorManager) {
                        // The callback of a projection that stop or a newer start already
                        // replaced may come late; it must not end the session running now.
                        if (mediaProjection !== proj) return
                        stop()
                    }
                    onMirrorStopped?.invoke()
                }
            }, handler)

            val vDisplay = proj.createVirtualDisplay(
                "AselCam-ScreenMirror",
                width, height, densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                targetSurface,
                object : VirtualDisplay.Callback() {
                    override fun onPaused() {
                        Log.i(TAG, "VirtualDisplay onPaused")
                    }
                    override fun onResumed() {
                        Log.i(TAG, "VirtualDisplay onResumed")
                    }
                    override fun onStopped() {
                        Log.i(TAG, "VirtualDisplay onStopped")
                    }
                },
                handler
            ) ?: run {
                Log.e(TAG, "createVirtualDisplay returned null")
                proj.stop()
                return false
            }

            virtualDisplay = vDisplay
            isMirroring = true
            Log.i(TAG, "Screen mirroring active on virtual display")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start screen mirroring: ${e.message}", e)
            stop()
            false
        }
    }

    /**
     * Releases the virtual display and stops the projection.
     */
    @Synchronized
    fun stop() {
        if (!isMirroring && virtualDisplay == null && mediaProjection == null) return
        Log.i(TAG, "Stopping screen mirroring")

        try {
            virtualDisplay?.release()
        } catch (e: Exception) {
            Log.w(TAG, "Error releasing virtual display: ${e.message}")
        }
        virtualDisplay = null

        try {
            mediaProjection?.stop()
        } catch (e: Exception) {
            Log.w(TAG, "Error stopping media projection: ${e.message}")
        }
        mediaProjection = null
        isMirroring = false
    }
}
