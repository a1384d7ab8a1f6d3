/*
 * Opens a camera2 device and streams it into a single encoder surface with a repeating
 * record-template request that carries the chosen fps range, zoom and torch settings. startCamera
 * first tears everything down through stopCamera, starts a background HandlerThread and opens the
 * device. The device's onOpened callback marks the session active and calls createCaptureSession,
 * which builds the request builder and configures a session; onConfigured then stores the session
 * and starts the repeating request. A device whose open was stopped or replaced meanwhile is closed
 * in onOpened instead. setZoom and setTorch change the stored builder and resend the request, so
 * they reach the stream only once a session exists. Open errors retry startCamera after 400 ms and
 * configuration failures retry createCaptureSession after 300 ms, both on the background handler
 * and both gated by isSessionActive; an open retry also needs its open to be the latest.
 */
package com.evvovio.aselcam.camera

import android.content.Context
import android.graphics.Rect
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.SessionConfiguration
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Size
import android.view.Surface

import java.util.concurrent.atomic.AtomicBoolean

/**
 * CameraSession manages CameraDevice, CameraCaptureSession.
 * Retries after session configuration failures and camera open errors.
 */
class CameraSession(private val context: Context) {

    private val TAG = "AselCam_CameraSession"

    private val cameraManager =
        context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

    @Volatile
    private var cameraDevice: CameraDevice? = null
    /**
     * The device callback of the open that startCamera made last; stopCamera clears it, so a
     * callback that is no longer this one belongs to an open that was stopped or replaced.
     */
    @Volatile
    private var deviceCallback: CameraDevice.StateCallback? = null
    private var captureSession: CameraCaptureSession? = null
    /**
     * Created together with backgroundHandler in startBackgroundThread and cleared together in
     * stopBackgroundThread; camera callbacks and delayed retries run on it, and while the handler
     * is null postDelayed calls are skipped through the safe call.
     */
    private var backgroundThread: HandlerThread? = null
    private var backgroundHandler: Handler? = null

    // Active surfaces
    private var encoderSurface: Surface? = null
    var previewSurface: Surface? = null
        /**
         * Uses the same instance lock as startCamera, stopCamera, setZoom and setTorch.
         */
        @Synchronized set

    // State flags
    @Volatile
    var isPreviewEnabled: Boolean = true
        @Synchronized set

    /**
     * True from the device's onOpened until stopCamera, a disconnect or an error; onConfigured and
     * both retry paths check it so late callbacks do not install a session after a stop.
     */
    private val isSessionActive = AtomicBoolean(false)

    // Current parameters
    var currentCameraId: String = "0"
        private set
    var currentResolution: Size = Size(1920, 1080)
        private set
    var currentFps: Int = 30
        private set

    /**
     * Recorded even when no session exists, so createCaptureSession can reapply it to each new
     * request builder.
     */
    @Volatile
    var currentZoom: Float = 1.0f
        private set

    @Volatile
    var isTorchEnabled: Boolean = false
        private set

    /**
     * Rebuilt for every session in createCaptureSession; setZoom and setTorch change it in place
     * and then build a fresh request from it.
     */
    private var previewRequestBuilder: CaptureRequest.Builder? = null

    /** Runs the capture session callbacks from API 28; one thread serves every session. */
    private val sessionExecutor = java.util.concurrent.Executors.newSingleThreadExecutor()

    /** Start background thread for camera operations */
    private fun startBackgroundThread() {
        // Reuses an existing thread, so repeated calls create only one.
        if (backgroundThread == null) {
            backgroundThread = HandlerThread("AselCam-CameraBackground").also { it.start() }
            backgroundHandler = Handler(backgroundThread!!.looper)
        }
    }

    /** Stop background thread safely */
    private fun stopBackgroundThread() {
        // quitSafely still runs messages that are already due but drops delayed ones, so a pending
        // retry is discarded when the camera stops.
        backgroundThread?.quitSafely()
        try {
            // A retry posted on the background thread must not wait for itself, and one running
            // there may wait for the lock that the caller holds, so the wait is bounded.
            if (backgroundThread !== Thread.currentThread()) {
                backgroundThread?.join(500)
            }
        } catch (_: Exception) {}
        // Clearing both references makes the next startBackgroundThread create a fresh thread.
        backgroundThread = null
        backgroundHandler = null
    }

    @Synchronized
    fun startCamera(
        cameraId: String,
        encoderSurface: Surface,
        previewSurface: Surface?,
        targetResolution: Size,
        targetFps: Int,
        onOpened: (() -> Unit)? = null
    ) {
        // Makes startCamera a full restart; the lock is reentrant, so calling the synchronized
        // stopCamera here does not block.
        stopCamera()
        startBackgroundThread()

        currentCameraId = cameraId
        this.encoderSurface = encoderSurface
        // A null argument keeps the previously set preview surface.
        if (previewSurface != null) {
            this.previewSurface = previewSurface
        }
        currentResolution = targetResolution
        currentFps = targetFps

        Log.i(TAG, "Opening camera $cameraId for ${targetResolution.width}x${targetResolution.height} @ $targetFps fps")

        cameraManager.openCamera(
            cameraId,
            object : CameraDevice.StateCallback() {
                override fun onOpened(camera: CameraDevice) {
                    // Stored before the check, so a stopCamera or restart meanwhile either closes
                    // this device itself or leaves this callback stale, and then it is closed here.
                    cameraDevice = camera
                    if (deviceCallback !== this) {
                        camera.close()
                        cameraDevice = null
                        return
                    }
                    // The flag must be set before createCaptureSession, because onConfigured
                    // returns early while it is false; onOpened is called once session creation is
                    // requested, not once it is configured.
                    isSessionActive.set(true)
                    createCaptureSession()
                    onOpened?.invoke()
                }

                // No retry is scheduled here, so a disconnected camera stays closed until
                // startCamera is called again.
                override fun onDisconnected(camera: CameraDevice) {
                    Log.w(TAG, "Camera disconnected: $cameraId")
                    camera.close()
                    cameraDevice = null
                    isSessionActive.set(false)
                }

                override fun onError(camera: CameraDevice, error: Int) {
                    Log.e(TAG, "Camera open error: $error, scheduling self-healing retry...")
                    try {
                        camera.close()
                    } catch (_: Exception) {}
                    cameraDevice = null
                    isSessionActive.set(false)

                    // Retry opening the camera with the current parameters after a short delay
                    if (encoderSurface.isValid) {
                        backgroundHandler?.postDelayed({
                            // Rechecked at run time under the lock: a start that succeeded
                            // meanwhile sets the flag, and a stop or restart replaces this
                            // callback, and either skips the retry. If the retried open fails
                            // again, onError schedules another attempt, so retries repeat every
                            // 400 ms while the surface stays valid.
                            synchronized(this@CameraSession) {
                                if (deviceCallback === this && !isSessionActive.get() && encoderSurface.isValid) {
                                    try {
                                        Log.i(TAG, "Attempting auto-recovery for camera $cameraId...")
                                        startCamera(
                                            currentCameraId,
                                            encoderSurface,
                                            previewSurface,
                                            currentResolution,
                                            currentFps,
                                            onOpened
                                        )
                                    } catch (e: Exception) {
                                        Log.e(TAG, "Auto-recovery error: ${e.message}")
                                    }
                                }
                            }
                        }, 400)
                    }
                }
            }.also { deviceCallback = it },
            backgroundHandler
        )
    }

    /**
     * Applies zoom settings to a CaptureRequest.Builder.
     */
    private fun applyZoom(builder: CaptureRequest.Builder, zoom: Float) {
        try {
            // Without an open device nothing is set; the stored zoom is applied later in
            // createCaptureSession.
            val id = cameraDevice?.id ?: return
            val cc = cameraManager.getCameraCharacteristics(id)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val range = cc.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE)
                if (range != null) {
                    // On Android R and later the ratio is clamped to the device range, e.g. a
                    // range of 1.0 to 10.0 turns a request of 20 into 10.
                    builder.set(CaptureRequest.CONTROL_ZOOM_RATIO, zoom.coerceIn(range.lower, range.upper))
                    return
                }
            }
            // Fallback: crop the centre of the active array
            val maxDigital = cc.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) ?: 1.0f
            val activeArray = cc.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)
            if (activeArray != null) {
                // Example: a 4000x3000 array, zoom 2 and max 8 give w 2000, h 1500, x 1000, y 750,
                // so the crop is Rect(1000, 750, 3000, 2250); zoom below 1 clamps to 1 and keeps
                // the full array.
                val clampedZoom = zoom.coerceIn(1.0f, maxDigital)
                val w = (activeArray.width() / clampedZoom).toInt()
                val h = (activeArray.height() / clampedZoom).toInt()
                val x = (activeArray.width() - w) / 2
                val y = (activeArray.height() - h) / 2
                val region = Rect(x, y, x + w, y + h)
                builder.set(CaptureRequest.SCALER_CROP_REGION, region)
            }
        } catch (_: Exception) {}
    }

    /**
     * Applies torch settings to a CaptureRequest.Builder.
     */
    private fun applyTorch(builder: CaptureRequest.Builder, enabled: Boolean) {
        try {
            val id = cameraDevice?.id ?: return
            val cc = cameraManager.getCameraCharacteristics(id)
            val hasFlash = cc.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) ?: false
            // On a camera without a flash unit the builder is left unchanged.
            if (hasFlash) {
                if (enabled) {
                    // Camera2 applies FLASH_MODE only when AE mode is ON or OFF, so AE is forced
                    // ON before asking for torch.
                    builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
                    builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH)
                } else {
                    builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF)
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "applyTorch error: ${e.message}")
        }
    }

    /** Public helper to check max zoom */
    fun getMaxZoom(): Float {
        try {
            // Falls back to the last requested camera so the limit can be read before the device
            // opens; any error reports 1.0.
            val id = cameraDevice?.id ?: currentCameraId
            val cc = cameraManager.getCameraCharacteristics(id)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val range = cc.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE)
                if (range != null) {
                    return range.upper
                }
            }
            return cc.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) ?: 1.0f
        } catch (_: Exception) {
            return 1.0f
        }
    }

    /** Toggle flashlight torch dynamically when standby or streaming */
    @Synchronized
    fun setTorch(enabled: Boolean) {
        // Recorded first so the next createCaptureSession reapplies it.
        isTorchEnabled = enabled
        val builder = previewRequestBuilder
        // With an open device the torch must travel in the capture request, which onConfigured
        // sends once the session is ready; otherwise CameraManager.setTorchMode drives it.
        if (builder != null && cameraDevice != null) {
            applyTorch(builder, enabled)
            updateRepeatingRequest()
        } else {
            // Standby mode: use setTorchMode
            try {
                cameraManager.setTorchMode(currentCameraId, enabled)
            } catch (e: Exception) {
                Log.w(TAG, "Standby setTorchMode failed: ${e.message}")
            }
        }
    }

    /** Change digital zoom dynamically */
    @Synchronized
    fun setZoom(zoom: Float) {
        currentZoom = zoom
        // Without a builder the value is only stored and takes effect when the next session is
        // created.
        val builder = previewRequestBuilder ?: return
        applyZoom(builder, zoom)
        updateRepeatingRequest()
    }

    /** Update repeating camera capture request dynamically */
    private fun updateRepeatingRequest() {
        // Does nothing without both a session and a builder; each call resends every setting
        // accumulated in the builder.
        val session = captureSession ?: return
        val builder = previewRequestBuilder ?: return
        try {
            session.setRepeatingRequest(builder.build(), null, backgroundHandler)
        } catch (e: IllegalStateException) {
            Log.w(TAG, "Session closed during updateRepeatingRequest: ${e.message}")
        } catch (e: CameraAccessException) {
            Log.w(TAG, "CameraAccessException during updateRepeatingRequest: ${e.message}")
        } catch (e: Exception) {
            Log.e(TAG, "Error updating repeating request: ${e.message}")
        }
    }

    /** Create or recreate capture session */
    private fun createCaptureSession() {
        // Reached from the device's onOpened and from configuration-failure retries.
        val device = cameraDevice ?: return
        val encoder = encoderSurface ?: return

        if (!encoder.isValid) {
            Log.e(TAG, "Camera pipeline surface is not valid, skipping createCaptureSession")
            return
        }

        try {
            // Cleared before configuring so setZoom and setTorch skip resending the request until
            // onConfigured stores the new session.
            captureSession = null
            val outputSurfaces = listOf(encoder)

            val builder = device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD).apply {
                addTarget(encoder)
                set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
                set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)

                // Find and set best FPS range
                val cc = cameraManager.getCameraCharacteristics(device.id)
                // Only the fps range list comes from the device characteristics; the other
                // arguments are fixed values, and the returned range becomes the AE target fps
                // range.
                val camInfo = CameraInfo(
                    device.id,
                    "",
                    true,
                    0,
                    emptyList(),
                    cc.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)?.toList() ?: emptyList(),
                    1.0f,
                    false
                )
                val bestRange = CameraManagerHelper.findBestFpsRange(camInfo, currentFps)
                set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, bestRange)

                // Reapplied so torch and zoom chosen before opening, or across restarts and
                // retries, carry into the new session.
                applyTorch(this, isTorchEnabled)
                applyZoom(this, currentZoom)
            }

            previewRequestBuilder = builder

            val sessionCallback = object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(session: CameraCaptureSession) {
                    // Discards a session that finishes configuring after stopCamera or after the
                    // device was lost.
                    if (!isSessionActive.get() || cameraDevice == null) return
                    captureSession = session
                    updateRepeatingRequest()
                    Log.i(TAG, "Capture session configured on GL pipeline surface")
                }

                override fun onConfigureFailed(session: CameraCaptureSession) {
                    Log.e(TAG, "Camera session configuration failed, retrying...")
                    captureSession = null
                    // Rechecks the active flag and surface after 300 ms; a repeated failure
                    // schedules another retry, so this continues until configuration succeeds or
                    // the camera stops.
                    backgroundHandler?.postDelayed({
                        if (isSessionActive.get() && cameraDevice != null) {
                            val retryEncoder = encoderSurface
                            if (retryEncoder != null && retryEncoder.isValid) {
                                try {
                                    createCaptureSession()
                                } catch (e: Exception) {
                                    Log.e(TAG, "Retry createCaptureSession failed: ${e.message}")
                                }
                            }
                        }
                    }, 300)
                }
            }

            // From API 28 the session callbacks run on the given executor instead of
            // backgroundHandler, which is why they guard on shared flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val outputConfigs = outputSurfaces.map { OutputConfiguration(it) }
                val sessionConfig = SessionConfiguration(
                    SessionConfiguration.SESSION_REGULAR,
                    outputConfigs,
                    sessionExecutor,
                    sessionCallback
                )
                device.createCaptureSession(sessionConfig)
            } else {
                device.createCaptureSession(
                    outputSurfaces,
                    sessionCallback,
                    backgroundHandler
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error creating capture session: ${e.message}")
        }
    }

    @Synchronized
    fun stopCamera() {
        // Cleared first so in-flight callbacks and retries see the session as inactive.
        deviceCallback = null
        isSessionActive.set(false)
        // Exceptions are ignored so the device close and thread shutdown below still run.
        try {
            captureSession?.stopRepeating()
            captureSession?.abortCaptures()
            captureSession?.close()
        } catch (_: Exception) {}
        captureSession = null

        try {
            cameraDevice?.close()
        } catch (_: Exception) {}
        cameraDevice = null

        // Stopped last, after the device is closed; when called from a retry on this thread, join
        // is skipped.
        stopBackgroundThread()
        Log.i(TAG, "Camera stopped")
    }
}
