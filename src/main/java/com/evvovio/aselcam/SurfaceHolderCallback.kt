/*
 * Mirrors a SurfaceView's lifecycle into a Compose state and the streaming service: on creation
 * and on every size or format change, the holder is stored and its Surface is set as the service's
 * preview, and on destruction both are set to null. With a null service, only the state changes.
 */
package com.evvovio.aselcam

import android.view.SurfaceHolder

import androidx.compose.runtime.MutableState

import com.evvovio.aselcam.service.CameraStreamService

class SurfaceHolderCallback(
    private val service: CameraStreamService?,
    private val surfaceHolder: MutableState<SurfaceHolder?>
) : SurfaceHolder.Callback {
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        surfaceHolder.value = holder
        service?.setPreviewSurface(holder.surface)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceHolder.value = holder
        service?.setPreviewSurface(holder.surface)
    }

    /**
     * Android calls this before the surface is released, so clearing it here lets the service drop
     * it first.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceHolder.value = null
        service?.setPreviewSurface(null)
    }
}
