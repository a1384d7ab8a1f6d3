/*
 * Runs an Android foreground service that owns a camera-or-screen capture pipeline and two network
 * servers, and mirrors its state into process-wide StateFlows that the UI observes. Video flows
 * from CameraSession or ScreenMirrorManager into EglVideoPipeline (camera only), then into
 * VideoEncoder, and out through StreamServer, while AudioEncoder also writes into StreamServer.
 * CommandServer calls back into the CommandListener methods here, and each change to the pipeline
 * is serialized on pipelineLock. A rebuild always starts the encoder first, because its input
 * Surface must exist before the EGL pipeline and camera can target it. Streaming flags, the
 * foreground notification and the wake and Wi-Fi locks are managed alongside the pipeline.
 */
package com.evvovio.aselcam.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import android.util.Size
import android.view.OrientationEventListener
import android.view.Surface

import androidx.core.app.NotificationCompat

import com.evvovio.aselcam.MainActivity
import com.evvovio.aselcam.R
import com.evvovio.aselcam.camera.CameraManagerHelper
import com.evvovio.aselcam.camera.CameraSession
import com.evvovio.aselcam.encoder.AudioEncoder
import com.evvovio.aselcam.encoder.EglVideoPipeline
import com.evvovio.aselcam.encoder.VideoEncoder
import com.evvovio.aselcam.network.CommandListener
import com.evvovio.aselcam.network.CommandServer
import com.evvovio.aselcam.network.StreamServer
import com.evvovio.aselcam.screen.ScreenMirrorManager
import com.evvovio.aselcam.ui.BlackoutActivity

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import org.json.JSONArray
import org.json.JSONObject

/**
 * Camera streaming foreground service.
 *
 * Global shared state (accessible from UI via [instance] and static fields):
 *   - isStreamingGlobal: Whether the service is actively streaming
 *   - currentCameraIdGlobal: Active camera ID
 *   - isTorchGlobal: Current torch/flash state
 *   - isPreviewGlobal: Whether the local preview is enabled
 *   - isCameraEnabledGlobal: Whether camera power is enabled for power-saving
 *   - isMutedGlobal: Whether the microphone is muted
 *   - currentResolutionGlobal / FpsGlobal / CodecGlobal: Active streams config
 *   - currentBitrateMbpsGlobal: Active bitrate in Mbps
 *   - isScreenMirroringGlobal: Whether screen mirroring is active
 *   - deviceOrientationGlobal: Device physical orientation degrees
 */
class CameraStreamService : Service(), CommandListener {

    /**
     * Tag used for every Log call in this service.
     */
    private val TAG = "AselCam_Service"
    /**
     * Foreground notification id; each startForeground call reuses it, so a later call replaces
     * the notification and service type instead of adding a second one.
     */
    private val NOTIFICATION_ID = 47471
    /**
     * Channel id shared by createNotificationChannel and buildNotification; the channel must exist
     * before a notification posted on it can be shown.
     */
    private val CHANNEL_ID = "aselcam_stream_channel"

    // ─── Core components ──────────────────────────────────────────────────────

    lateinit var streamServer: StreamServer
        /**
         * Every component below is created in onCreate and exposed read-only to bound callers
         * through LocalBinder.
         */
        private set
    lateinit var commandServer: CommandServer
        private set
    lateinit var cameraSession: CameraSession
        private set
    /**
     * Sits between the camera and the encoder: it takes the encoder input Surface and hands back
     * the Surface the camera renders into.
     */
    lateinit var eglPipeline: EglVideoPipeline
        private set
    lateinit var videoEncoder: VideoEncoder
        private set
    lateinit var audioEncoder: AudioEncoder
        private set
    lateinit var screenMirrorManager: ScreenMirrorManager
        private set

    /**
     * A single binder instance is returned to every onBind call.
     */
    private val binder = LocalBinder()

    // ─── Static/companion state shared across UI and Service ──────────────────

    companion object {
        // Intent action sent by the notification's stop button and handled in onStartCommand.
        const val ACTION_STOP = "com.evvovio.aselcam.ACTION_STOP"

        // Set in onCreate and cleared in onDestroy only if it still points at this object, so a
        // newer instance is never cleared by an older one.
        var instance: CameraStreamService? = null

        // Process-wide flows written by the service and read by the UI; several of them are
        // written before the matching pipeline change has finished or succeeded.
        val isStreamingGlobal = MutableStateFlow(false)
        val isScreenMirroringGlobal = MutableStateFlow(false)
        // Holds a camera id string; onSwitchCamera only writes ids that CameraManagerHelper
        // reports as present.
        val currentCameraIdGlobal = MutableStateFlow("0")
        val isTorchGlobal = MutableStateFlow(false)
        val isPreviewGlobal = MutableStateFlow(true)
        val isCameraEnabledGlobal = MutableStateFlow(true)
        val isMutedGlobal = MutableStateFlow(false)
        val isBlackoutGlobal = MutableStateFlow(false)
        // Stored as "WIDTHxHEIGHT", built from the encoder's recorded size after each encoder
        // start.
        val currentResolutionGlobal = MutableStateFlow("1920x1080")
        val currentFpsGlobal = MutableStateFlow(30)
        // In Mbps; the code converts with a factor of 1_000_000, so 4.0f corresponds to 4_000_000
        // bps.
        val currentBitrateMbpsGlobal = MutableStateFlow(4.0f)
        val currentCodecGlobal = MutableStateFlow("h264")
        val deviceOrientationGlobal = MutableStateFlow(0)

        // Companion-level holders for a media projection result code and Intent; this class does
        // not read or write them itself.
        var mediaProjectionResultCode: Int? = null
        var mediaProjectionData: Intent? = null
    }

    /**
     * Instance flow that is always written together with isStreamingGlobal; the start and stop
     * guards test only this instance value.
     */
    private val _isStreaming = MutableStateFlow(false)
    val isStreaming: StateFlow<Boolean> = _isStreaming

    /**
     * Volatile so that a write made on one thread, such as a command thread or a notification
     * stop, is seen by callbacks running on another.
     */
    @Volatile
    var userStoppedManually = false

    // PowerManager locks
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Both locks are acquired in onCreate rather than when streaming starts, so they are held for
     * the whole life of the service.
     */
    private var wifiLock: WifiManager.WifiLock? = null

    // Lock to synchronize state changes
    private val pipelineLock = Any()

    // Orientation listener
    private var orientationListener: OrientationEventListener? = null

    // ─── Service Binder ───────────────────────────────────────────────────────

    inner class LocalBinder : Binder() {
        /**
         * In-process binding only: a bound caller gets the live service object and can call its
         * methods directly.
         */
        fun getService(): CameraStreamService = this@CameraStreamService
    }

    /**
     * Every bind returns the same LocalBinder.
     */
    override fun onBind(intent: Intent?): IBinder = binder

    // ─── Lifecycle ────────────────────────────────────────────────────────────

    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "Creating CameraStreamService")

        // Video and audio go out on port 4747, while port 4748 carries commands that are delivered
        // to this service as the CommandListener.
        streamServer = StreamServer(4747)
        commandServer = CommandServer(4748, this)
        // Both encoders are given the stream server, which is where their output goes.
        videoEncoder = VideoEncoder(streamServer)
        audioEncoder = AudioEncoder(streamServer)
        cameraSession = CameraSession(this)
        eglPipeline = EglVideoPipeline()
        screenMirrorManager = ScreenMirrorManager(this)

        // Set up StreamServer callbacks
        streamServer.onClientConnected = {
            videoEncoder.requestKeyFrame()
        }
        // Every new client and every explicit request triggers a key frame, so a receiver that
        // joins mid-stream can begin decoding without waiting for the next periodic key frame.
        streamServer.onNeedKeyFrame = { videoEncoder.requestKeyFrame() }

        // Set up EGL pipeline callbacks
        eglPipeline.setHasActiveClients { streamServer.clientCount.get() > 0 }

        // Maps raw sensor degrees to 0, 90, 180 or 270 with dead bands between them. For example,
        // 100 maps to 90, and 45 falls in no band, so the current value is kept, which prevents
        // flicker near the boundaries.
        orientationListener = object : OrientationEventListener(this) {
            override fun onOrientationChanged(orientation: Int) {
                // ORIENTATION_UNKNOWN is reported when the device is lying flat, and it is
                // ignored.
                if (orientation == ORIENTATION_UNKNOWN) return
                val currentRotation = eglPipeline.deviceOrientationDegrees
                val newRotation = when {
                    orientation >= 330 || orientation < 30 -> 0
                    orientation in 60..120 -> 90
                    orientation in 150..210 -> 180
                    orientation in 240..300 -> 270
                    else -> currentRotation
                }
                // The pipeline and the global are updated only on a real change, so listeners of
                // the StateFlow are not woken for every sensor event.
                if (newRotation != currentRotation) {
                    eglPipeline.deviceOrientationDegrees = newRotation
                    deviceOrientationGlobal.value = newRotation
                }
            }
        }
        // The listener is enabled only when the device has a sensor that can report orientation;
        // otherwise deviceOrientationDegrees stays at its initial value.
        if (orientationListener?.canDetectOrientation() == true) {
            orientationListener?.enable()
        }

        // Both servers start listening at creation, so commands such as a start-stream request can
        // arrive before any streaming has begun.
        commandServer.start()
        streamServer.start()

        instance = this
        // The wake lock keeps the CPU running with the screen off, and the Wi-Fi lock keeps the
        // radio in high-performance mode for the network servers.
        acquireLocks()
        // The channel is created before any startForeground call posts a notification on
        // CHANNEL_ID.
        createNotificationChannel()
    }

    /**
     * A stop from the notification sets userStoppedManually before stopping, so the mirror-stopped
     * callback will not try to restore the camera. Any other start returns START_STICKY, which
     * asks the system to recreate the service after it has been killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            userStoppedManually = true
            stopStreaming()
            stopSelf()
            return START_NOT_STICKY
        }
        return START_STICKY
    }

    /**
     * Teardown order: the orientation sensor, then the pipeline through stopStreaming, then both
     * servers, then the power locks.
     */
    override fun onDestroy() {
        try { orientationListener?.disable() } catch (e: Exception) {}
        orientationListener = null

        stopStreaming()
        streamServer.stop()
        commandServer.stop()
        releaseLocks()
        if (instance == this) instance = null
        super.onDestroy()
        Log.i(TAG, "CameraStreamService destroyed")
    }

    // ─── PowerManager Locks ───────────────────────────────────────────────────

    private fun acquireLocks() {
        // The partial wake lock is not reference-counted, so one release frees it however often it
        // was acquired. Its timeout is 12 × 60 × 60 × 1000 = 43,200,000 ms, or 12 hours, after
        // which it lapses on its own.
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "AselCam:StreamingWakeLock"
        ).apply {
            setReferenceCounted(false)
            acquire(12 * 60 * 60 * 1000L)
        }

        // The Wi-Fi lock is fetched through applicationContext, and it is acquired with no
        // timeout, so it is held until releaseLocks runs.
        val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        @Suppress("DEPRECATION")
        wifiLock = wifiManager.createWifiLock(
            WifiManager.WIFI_MODE_FULL_HIGH_PERF,
            "AselCam:StreamingWifiLock"
        ).apply {
            setReferenceCounted(false)
            acquire()
        }
    }

    /**
     * isHeld is checked first because releasing a lock that is no longer held, for example a wake
     * lock whose 12-hour timeout has lapsed, throws. Any other exception is swallowed so that
     * onDestroy can finish.
     */
    private fun releaseLocks() {
        try {
            wakeLock?.let { if (it.isHeld) it.release() }
        } catch (e: Exception) {}
        wakeLock = null

        try {
            wifiLock?.let { if (it.isHeld) it.release() }
        } catch (e: Exception) {}
        wifiLock = null
    }

    // ─── Screen Mirror Control ───────────────────────────────────────────────

    // Guarded by pipelineLock like the other handlers that rebuild the encoder and camera pipeline
    fun startScreenMirroring(resultCode: Int, data: Intent): Boolean = synchronized(pipelineLock) {
        // Returns at once if mirroring is already active, so a repeated request leaves the running
        // capture untouched.
        if (isScreenMirroringGlobal.value) return true
        Log.i(TAG, "Starting screen mirroring...")

        // Update foreground service type to include mediaProjection safely; screen capture needs
        // it from Android 10 on
        try {
            val notification = buildNotification()
            // Below Android 10 this block does nothing, so no new foreground state is set here on
            // those versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val fgsType = (ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
                        or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                        or ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
                startForeground(NOTIFICATION_ID, notification, fgsType)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error updating foreground service type: ${e.message}")
        }

        // Ensure servers are actively listening, even if the camera stream is not running
        streamServer.start()
        // start is called again on servers that onCreate already started.
        commandServer.start()

        // Mark streaming globally so that the UI and clients can identify the streaming state
        _isStreaming.value = true
        // Streaming is marked true even when no camera stream was running, so the stop paths and
        // the stopScreenMirroring restore check treat mirroring as an active stream.
        isStreamingGlobal.value = true

        // Stop current camera capture if running
        try {
            // Only the video producers and the video encoder are stopped here, and audio keeps
            // running. The encoder must be stopped before being restarted below, because the new
            // encoder Surface becomes the capture target.
            cameraSession.stopCamera()
            eglPipeline.stop()
        } catch (e: Exception) {
            Log.w(TAG, "Error stopping camera pipeline: ${e.message}")
        }

        // CRITICAL: Have to stop the old videoEncoder before screen mirror starts
        try {
            videoEncoder.stop()
        } catch (e: Exception) {
            Log.w(TAG, "Error stopping videoEncoder before screen mirror: ${e.message}")
        }

        // Immediately flush any old frames
        streamServer.clearQueues()

        // The output size follows the display's current shape, not its pixel size. For example, a
        // 1080×2400 portrait display gives 1080×1920, and any landscape display gives 1920×1080.
        // Bitrate is fixed at 6 Mbps and the frame rate at 30 fps.
        val displayMetrics = resources.displayMetrics
        val isPortrait = displayMetrics.heightPixels >= displayMetrics.widthPixels
        val width = if (isPortrait) 1080 else 1920
        val height = if (isPortrait) 1920 else 1080
        val bitrate = 6_000_000
        val fps = 30
        val dpi = displayMetrics.densityDpi

        val encoderSurface = videoEncoder.start(
            width = width,
            height = height,
            fps = fps,
            bitrate = bitrate,
            codec = videoEncoder.currentCodec
        )

        currentResolutionGlobal.value = "${width}x$height"

        // Clears the mirroring flag when capture ends on its own. If the stream is still on and
        // the user did not stop it, this calls stopScreenMirroring; because the flag is already
        // false at that point, whether that call proceeds depends on
        // screenMirrorManager.isMirroring.
        screenMirrorManager.onMirrorStopped = {
            Log.i(TAG, "Screen mirror stopped callback received")
            isScreenMirroringGlobal.value = false
            
            if (_isStreaming.value && !userStoppedManually) {
                stopScreenMirroring()
            }
        }

        // Screen frames go straight into the encoder's input Surface, so the EGL pipeline is not
        // used for mirroring.
        val started = screenMirrorManager.start(
            resultCode = resultCode,
            data = data,
            targetSurface = encoderSurface,
            width = width,
            height = height,
            densityDpi = dpi
        )

        // On success a key frame is requested so clients switch cleanly from camera frames to
        // screen frames. On failure the flag is cleared and stopScreenMirroring is asked to
        // restore the camera path.
        if (started) {
            isScreenMirroringGlobal.value = true
            videoEncoder.requestKeyFrame()
            Log.i(TAG, "Screen mirror active!")
            return true
        } else {
            isScreenMirroringGlobal.value = false
            Log.e(TAG, "Screen mirror failed to start")
            stopScreenMirroring()
            return false
        }
    }

    fun stopScreenMirroring(): Unit = synchronized(pipelineLock) {
        // Proceeds if either the flag or the manager says mirroring is on, so it still cleans up
        // when the two disagree.
        if (!isScreenMirroringGlobal.value && !screenMirrorManager.isMirroring) return
        Log.i(TAG, "Stopping screen mirroring and restoring camera...")

        // Stop screen capture
        screenMirrorManager.stop()
        // Set to false before the camera is restored, so the UI sees mirroring end even if the
        // restore below fails.
        isScreenMirroringGlobal.value = false

        // Restore initial foreground service type safely
        try {
            val notification = buildNotification()
            // Puts the foreground type back to camera plus microphone, without media projection.
            // This happens only on Android 10 and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error reverting foreground service type: ${e.message}")
        }

        // Restore camera if streaming is running and camera is enabled
        if (_isStreaming.value && isCameraEnabledGlobal.value) {
            // The camera is rebuilt only while the stream is on and the camera is enabled;
            // otherwise the encoder keeps its mirroring configuration.
            try {
                videoEncoder.stop()
                streamServer.clearQueues()

                // An unknown stored id falls back to the first available camera. If there are no
                // cameras at all, the stored id is still passed on to the camera session.
                val availableCams = CameraManagerHelper.getAvailableCameras(this)
                val camInfo = availableCams.firstOrNull { it.id == currentCameraIdGlobal.value }
                    ?: availableCams.firstOrNull()
                val cameraId = camInfo?.id ?: currentCameraIdGlobal.value

                // Restores at a fixed 1920×1080, not at the resolution in use before mirroring
                // started. The frame rate, bitrate and codec come from the global flows; for
                // example, 4.0f Mbps becomes 4_000_000.
                val width = 1920
                val height = 1080

                val encoderSurface = videoEncoder.start(
                    width = width,
                    height = height,
                    fps = currentFpsGlobal.value,
                    bitrate = (currentBitrateMbpsGlobal.value * 1_000_000).toInt(),
                    codec = currentCodecGlobal.value
                )

                // The size is read back from the encoder, not taken from the request, and that
                // recorded size drives the camera buffer and the published resolution.
                val actualWidth = videoEncoder.currentWidth
                val actualHeight = videoEncoder.currentHeight
                currentResolutionGlobal.value = "${actualWidth}x$actualHeight"

                // When no camera info is available, the buffer is forced to landscape by taking
                // max and min; for example, an encoder size of 1080×1920 becomes a buffer of
                // 1920×1080.
                val targetResolution = if (camInfo != null) {
                    CameraManagerHelper.findBestMatchingResolution(camInfo, actualWidth, actualHeight)
                } else {
                    Size(Math.max(actualWidth, actualHeight), Math.min(actualWidth, actualHeight))
                }
                val previewSurface = cameraSession.previewSurface

                // When the camera is unknown, the defaults are a sensor orientation of 90 and a
                // back-facing camera.
                eglPipeline.sensorOrientation = camInfo?.sensorOrientation ?: 90
                eglPipeline.isFacingBack = camInfo?.isFacingBack ?: true
                eglPipeline.isPreviewEnabled = isPreviewGlobal.value
                val cameraSurface = eglPipeline.start(
                    targetResolution.width,
                    targetResolution.height,
                    actualWidth,
                    actualHeight,
                    encoderSurface,
                    previewSurface
                )

                // The camera renders into the EGL input Surface, not into the encoder directly,
                // and a key frame is requested once the camera reports that it has started.
                cameraSession.startCamera(cameraId, cameraSurface, previewSurface, targetResolution, videoEncoder.currentFps) {
                    videoEncoder.requestKeyFrame()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to restore camera pipeline: ${e.message}", e)
            }
        }
    }

    // ─── Start/Stop Stream ────────────────────────────────────────────────────

    fun startStreaming(
        cameraId: String = "0",
        width: Int = 1920,
        height: Int = 1080,
        fps: Int = 30,
        bitrate: Int = 4_000_000,
        codec: String = "h264",
        previewSurface: Surface? = null
    ) {
        // pipelineLock serializes every method that builds or tears down the pipeline. JVM
        // monitors are reentrant, so onSetConfig and onSwitchCamera can call this method while
        // they already hold the lock.
        synchronized(pipelineLock) {
            // A call made while already streaming is ignored, including its arguments; onSetConfig
            // handles changes to a live stream.
            if (_isStreaming.value) return
            // A new start clears any earlier manual stop, which re-arms the mirror-stopped restore
            // path.
            userStoppedManually = false
            Log.i(TAG, "Starting streaming: cam=$cameraId, ${width}x$height @ ${fps}fps, bitrate=$bitrate, cameraEnabled=${isCameraEnabledGlobal.value}")

            try {
                val notification = buildNotification()
                // Below Android 10 the two-argument startForeground is used, because typed
                // foreground services need API 29. A failure here is only logged, and setup
                // continues.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
                } else {
                    startForeground(NOTIFICATION_ID, notification)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error starting foreground service: ${e.message}")
            }

            try {
                streamServer.start()
                commandServer.start()

                val availableCams = CameraManagerHelper.getAvailableCameras(this)
                val camInfo = availableCams.firstOrNull { it.id == cameraId } ?: availableCams.firstOrNull()
                val activeCameraId = camInfo?.id ?: cameraId
                // A null argument falls back to the surface already held by the session, and the
                // result is written back so later rebuilds reuse it.
                val activePreviewSurface = previewSurface ?: cameraSession.previewSurface
                cameraSession.previewSurface = activePreviewSurface

                // With the camera disabled, no encoder, EGL pipeline or camera is started, yet the
                // stream is still marked active and audio can still run.
                if (isCameraEnabledGlobal.value) {
                    // The encoder must exist first, because its input Surface is the output target
                    // of the EGL pipeline.
                    val encoderSurface = videoEncoder.start(width, height, fps, bitrate, codec)
                    val actualWidth = videoEncoder.currentWidth
                    val actualHeight = videoEncoder.currentHeight

                    val targetResolution = if (camInfo != null) {
                        CameraManagerHelper.findBestMatchingResolution(camInfo, actualWidth, actualHeight)
                    } else {
                        Size(Math.max(actualWidth, actualHeight), Math.min(actualWidth, actualHeight))
                    }

                    eglPipeline.sensorOrientation = camInfo?.sensorOrientation ?: 90
                    eglPipeline.isFacingBack = camInfo?.isFacingBack ?: true
                    eglPipeline.isPreviewEnabled = isPreviewGlobal.value
                    val cameraSurface = eglPipeline.start(
                        targetResolution.width,
                        targetResolution.height,
                        actualWidth,
                        actualHeight,
                        encoderSurface,
                        activePreviewSurface
                    )

                    cameraSession.startCamera(activeCameraId, cameraSurface, activePreviewSurface, targetResolution, fps) {
                        videoEncoder.requestKeyFrame()
                    }

                    // The published resolution and codec come from the encoder, so they reflect
                    // what it actually configured rather than what was requested.
                    currentResolutionGlobal.value = "${actualWidth}x$actualHeight"
                    currentCodecGlobal.value = videoEncoder.currentCodec
                } else {
                    Log.i(TAG, "Camera is disabled, skipping video pipeline setup to conserve power")
                }

                // Audio is skipped while muted, and an audio failure is only logged, so video
                // streaming still starts.
                if (!isMutedGlobal.value) {
                    try { audioEncoder.start() } catch (e: Exception) {
                        Log.w(TAG, "AudioEncoder could not start: ${e.message}")
                    }
                }

                // Flags are set only after every step above has succeeded; the fps and bitrate
                // globals record the requested values.
                _isStreaming.value = true
                isStreamingGlobal.value = true
                currentCameraIdGlobal.value = activeCameraId
                currentFpsGlobal.value = fps
                currentBitrateMbpsGlobal.value = bitrate.toFloat() / 1_000_000f

            } catch (e: Exception) {
                // Resets the flags so that the early-return guard does not block a later start
                // attempt.
                Log.e(TAG, "Failed to start streaming: ${e.message}", e)
                _isStreaming.value = false
                isStreamingGlobal.value = false
            }
        }
    }

    /**
     * Returns at once when not streaming, so it is safe to call from both onStartCommand and
     * onDestroy.
     */
    fun stopStreaming() {
        synchronized(pipelineLock) {
            if (!_isStreaming.value) return
            Log.i(TAG, "Stopping streaming")

            // Producers are stopped before the encoders they feed. Screen mirroring is stopped
            // too, so this call also ends a mirror session.
            cameraSession.stopCamera()
            eglPipeline.stop()
            screenMirrorManager.stop()
            videoEncoder.stop()
            audioEncoder.stop()

            _isStreaming.value = false
            isStreamingGlobal.value = false
            isScreenMirroringGlobal.value = false

            // Leaves the foreground state and removes the notification, and the service keeps
            // running.
            try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (e: Exception) {}
        }
    }

    /**
     * The new surface, possibly null, goes to both the camera session and the EGL pipeline, so
     * later camera restarts pick it up.
     */
    fun setPreviewSurface(surface: Surface?) {
        synchronized(pipelineLock) {
            cameraSession.previewSurface = surface
            eglPipeline.setPreviewSurface(surface)
        }
    }

    /**
     * Builds a notification whose tap reopens MainActivity and whose action button sends
     * ACTION_STOP back to this service.
     */
    private fun buildNotification(): Notification {
        val launchIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // FLAG_SINGLE_TOP reuses an existing MainActivity at the top of the task. FLAG_IMMUTABLE
        // is required for PendingIntents on Android 12 and later.
        val pendingLaunch = PendingIntent.getActivity(
            this, 0, launchIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val stopIntent = Intent(this, CameraStreamService::class.java).apply { action = ACTION_STOP }
        // Request code 1 differs from the launch intent's 0, so the two PendingIntents stay
        // separate.
        val pendingStop = PendingIntent.getService(
            this, 1, stopIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // PRIORITY_LOW and setOngoing give a quiet notification that the user cannot swipe away.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("AselCam Canlı Akış")
            .setContentText("Kamera ve mikrofon yayında (4747 / 4748)")
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentIntent(pendingLaunch)
            .setOngoing(true)
            .addAction(R.drawable.ic_launcher, getString(R.string.stop_service), pendingStop)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    /**
     * Low importance matches the notification's priority; the system keeps the first-created
     * settings of a channel, so repeated calls do not change it.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.channel_name),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = getString(R.string.channel_desc)
            setShowBadge(false)
        }
        // The safe call skips channel creation if the NotificationManager is not available.
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    // ─── CommandListener Implementation ──────────────────────────────────────

    override fun onSetConfig(width: Int, height: Int, fps: Int, bitrate: Int, codec: String) {
        synchronized(pipelineLock) {
            // The bitrate and codec globals are written before anything is applied, so they change
            // even when the rebuild below fails or is skipped.
            currentBitrateMbpsGlobal.value = bitrate.toFloat() / 1_000_000f
            // Normalizes the codec name: "hevc" or "h265" in any case becomes "hevc", and any
            // other value, such as "vp8", becomes "h264".
            currentCodecGlobal.value = when (codec.lowercase()) {
                "hevc", "h265" -> "hevc"
                else -> "h264"
            }
            if (!_isStreaming.value) {
                // When idle, the request simply starts a stream; the raw, unnormalized codec
                // string is passed on to startStreaming.
                startStreaming(currentCameraIdGlobal.value, width, height, fps, bitrate, codec, cameraSession.previewSurface)
                return
            }

            val newCodec = when (codec.lowercase()) {
                "hevc", "h265" -> "hevc"; else -> "h264"
            }
            // Compares the request with the encoder's recorded state. A change in bitrate alone
            // does not count as a configuration change.
            val configChanged = width != videoEncoder.currentWidth
                    || height != videoEncoder.currentHeight
                    || fps != videoEncoder.currentFps
                    || newCodec != videoEncoder.currentCodec

            if (!configChanged) {
                // A change in bitrate alone is applied live, without restarting the encoder.
                videoEncoder.setBitrate(bitrate)
                videoEncoder.requestKeyFrame()
                return
            }

            val availableCams = CameraManagerHelper.getAvailableCameras(this)
            // The camera currently open in the session is used for size matching, falling back to
            // the first available camera.
            val camInfo = availableCams.firstOrNull { it.id == cameraSession.currentCameraId } ?: availableCams.firstOrNull()

            try {
                // Queued frames from the old encoder are dropped before it is replaced.
                streamServer.clearQueues()
                val encoderSurface = videoEncoder.start(width, height, fps, bitrate, codec)
                val actualWidth = videoEncoder.currentWidth
                val actualHeight = videoEncoder.currentHeight

                // Only the EGL output target is swapped, and the EGL pipeline itself keeps
                // running.
                eglPipeline.setEncoderSurface(encoderSurface, actualWidth, actualHeight)

                val targetResolution = if (camInfo != null) {
                    CameraManagerHelper.findBestMatchingResolution(camInfo, actualWidth, actualHeight)
                } else {
                    Size(Math.max(actualWidth, actualHeight), Math.min(actualWidth, actualHeight))
                }
                val cameraSurface = eglPipeline.cameraSurface

                // The camera is restarted only when the matched size or the frame rate differs
                // from the session's current values. For example, a change of codec alone at
                // 1920×1080 and 30 fps keeps the camera running and only requests a key frame.
                if (cameraSurface != null && !(targetResolution == cameraSession.currentResolution && fps == cameraSession.currentFps)) {
                    // The EGL input buffer is resized before the camera restarts at the new size.
                    eglPipeline.updateCameraBufferSize(
                        cameraWidth = targetResolution.width,
                        cameraHeight = targetResolution.height,
                        sensorOrientation = camInfo?.sensorOrientation ?: 90,
                        isFacingBack = camInfo?.isFacingBack ?: true
                    )

                    cameraSession.startCamera(
                        cameraId = cameraSession.currentCameraId,
                        encoderSurface = cameraSurface,
                        previewSurface = cameraSession.previewSurface,
                        targetResolution = targetResolution,
                        targetFps = fps
                    ) { videoEncoder.requestKeyFrame() }
                } else {
                    videoEncoder.requestKeyFrame()
                }

                // Published values come from the encoder after the restart.
                currentResolutionGlobal.value = "${actualWidth}x$actualHeight"
                currentFpsGlobal.value = fps
                currentCodecGlobal.value = videoEncoder.currentCodec
            } catch (e: Exception) {
                Log.e(TAG, "onSetConfig error: ${e.message}", e)
            }
        }
    }

    /**
     * Restarts with the encoder's last configuration; it does nothing if a stream is already
     * running, because of the guard in startStreaming.
     */
    override fun onStartStream() {
        startStreaming(
            currentCameraIdGlobal.value,
            videoEncoder.currentWidth, videoEncoder.currentHeight,
            videoEncoder.currentFps, videoEncoder.currentBitrate,
            videoEncoder.currentCodec, cameraSession.previewSurface
        )
    }

    /**
     * Marks the stop as manual so the mirror-stopped callback does not try to restore the camera.
     */
    override fun onStopStream() {
        userStoppedManually = true
        stopStreaming()
    }

    override fun onSwitchCamera(cameraId: String) {
        synchronized(pipelineLock) {
            // The id is validated against the cameras that CameraManagerHelper currently reports.
            val camInfo = CameraManagerHelper.getAvailableCameras(this).firstOrNull { it.id == cameraId }
            // Only an id that the device has becomes the current camera
            if (camInfo != null) currentCameraIdGlobal.value = cameraId
            // When idle, the requested id is passed on even if it is unknown, and startStreaming
            // then falls back to the first available camera.
            if (!_isStreaming.value) {
                startStreaming(
                    cameraId, videoEncoder.currentWidth, videoEncoder.currentHeight,
                    videoEncoder.currentFps, videoEncoder.currentBitrate,
                    videoEncoder.currentCodec, cameraSession.previewSurface
                )
                return
            }
            // While streaming, the switch is skipped if there is no EGL input surface, for example
            // while the camera is disabled or mirroring is active, or if the id is unknown.
            val cameraSurface = eglPipeline.cameraSurface ?: return
            if (camInfo == null) return

            // The torch flag is cleared for a camera without a flash, so the UI does not keep
            // showing the torch as on.
            if (!camInfo.hasFlash) isTorchGlobal.value = false

            val targetResolution = CameraManagerHelper.findBestMatchingResolution(camInfo, videoEncoder.currentWidth, videoEncoder.currentHeight)
            // The frame rate becomes the upper bound of the camera's best-matching range, which
            // can differ from the encoder's; currentFpsGlobal is not updated here.
            val targetFps = CameraManagerHelper.findBestFpsRange(camInfo, videoEncoder.currentFps).upper

            // The EGL pipeline and the encoder keep running; only the camera buffer geometry and
            // the camera itself change.
            streamServer.clearQueues()
            eglPipeline.updateCameraBufferSize(
                cameraWidth = targetResolution.width,
                cameraHeight = targetResolution.height,
                sensorOrientation = camInfo.sensorOrientation,
                isFacingBack = camInfo.isFacingBack
            )

            cameraSession.startCamera(cameraId, cameraSurface, cameraSession.previewSurface, targetResolution, targetFps) {
                videoEncoder.requestKeyFrame()
            }
        }
    }

    override fun onSetTorch(enabled: Boolean) {
        synchronized(pipelineLock) {
            cameraSession.setTorch(enabled)
            // The global takes the requested value no matter what setTorch does on the device.
            isTorchGlobal.value = enabled
        }
    }

    override fun onSetZoom(zoom: Float) {
        synchronized(pipelineLock) {
            cameraSession.setZoom(zoom)
        }
    }

    /**
     * The preview state is pushed to the camera session, the EGL pipeline and the global together
     * so that all three agree.
     */
    override fun onSetPreviewEnabled(enabled: Boolean) {
        synchronized(pipelineLock) {
            cameraSession.isPreviewEnabled = enabled
            eglPipeline.setPreviewEnabledState(enabled)
            isPreviewGlobal.value = enabled
        }
    }

    override fun onSetCameraEnabled(enabled: Boolean) {
        synchronized(pipelineLock) {
            // A repeated request with the same value does nothing.
            if (isCameraEnabledGlobal.value == enabled) return
            isCameraEnabledGlobal.value = enabled

            // When idle, only the flag changes, and it takes effect at the next startStreaming.
            if (!_isStreaming.value) return

            if (!enabled) {
                // Only the video chain is torn down, and audio continues. The stream stays marked
                // active so that turning the camera back on rebuilds it.
                cameraSession.stopCamera()
                eglPipeline.stop()
                videoEncoder.stop()
                streamServer.clearQueues()
                Log.i(TAG, "Camera & video pipeline physically stopped to save power")
            } else {
                Log.i(TAG, "Camera & video pipeline powering back on...")
                try {
                    // Rebuilds the video chain from the encoder's last recorded settings, in the
                    // same order as startStreaming: encoder, then EGL pipeline, then camera.
                    val availableCams = CameraManagerHelper.getAvailableCameras(this)
                    val camInfo = availableCams.firstOrNull { it.id == currentCameraIdGlobal.value }
                        ?: availableCams.firstOrNull()
                    val cameraId = camInfo?.id ?: currentCameraIdGlobal.value

                    val encoderSurface = videoEncoder.start(
                        width = videoEncoder.currentWidth,
                        height = videoEncoder.currentHeight,
                        fps = videoEncoder.currentFps,
                        bitrate = videoEncoder.currentBitrate,
                        codec = videoEncoder.currentCodec
                    )

                    val actualWidth = videoEncoder.currentWidth
                    val actualHeight = videoEncoder.currentHeight

                    val targetResolution = if (camInfo != null) {
                        CameraManagerHelper.findBestMatchingResolution(camInfo, actualWidth, actualHeight)
                    } else {
                        Size(Math.max(actualWidth, actualHeight), Math.min(actualWidth, actualHeight))
                    }
                    val previewSurface = cameraSession.previewSurface

                    eglPipeline.sensorOrientation = camInfo?.sensorOrientation ?: 90
                    eglPipeline.isFacingBack = camInfo?.isFacingBack ?: true
                    eglPipeline.isPreviewEnabled = isPreviewGlobal.value
                    val cameraSurface = eglPipeline.start(
                        targetResolution.width,
                        targetResolution.height,
                        actualWidth,
                        actualHeight,
                        encoderSurface,
                        previewSurface
                    )

                    cameraSession.startCamera(cameraId, cameraSurface, previewSurface, targetResolution, videoEncoder.currentFps) {
                        videoEncoder.requestKeyFrame()
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to power on camera pipeline: ${e.message}", e)
                }
            }
        }
    }

    /**
     * The gain value is passed unchanged to the audio encoder.
     */
    override fun onSetAudioGain(gain: Float) {
        synchronized(pipelineLock) {
            audioEncoder.gain = gain
        }
    }

    override fun onSetMute(muted: Boolean) {
        synchronized(pipelineLock) {
            // The current streaming state is passed along with the mute flag, so the encoder can
            // tell whether the stream is live.
            audioEncoder.setMuted(muted, _isStreaming.value)
            isMutedGlobal.value = muted
        }
    }

    override fun onSetScreenMirror(enabled: Boolean) {
        Log.i(TAG, "onSetScreenMirror: enabled=$enabled")
        // Nothing starts here, because startScreenMirroring needs a projection resultCode and data
        // Intent that this method does not have. This path takes no lock; stopScreenMirroring
        // takes pipelineLock itself.
        if (enabled) {
            // Ask MainActivity to request the screen capture permission
            val activityIntent = Intent(this, MainActivity::class.java).apply {
                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a Service context,
                // and SINGLE_TOP reuses an existing MainActivity.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("extra_request_screen_capture", true)
            }
            startActivity(activityIntent)
        } else {
            stopScreenMirroring()
        }
    }

    override fun onSetBlackout(enabled: Boolean) {
        // The global is set before the activity starts or the dismiss broadcast is sent.
        isBlackoutGlobal.value = enabled
        if (enabled) {
            startActivity(Intent(this, BlackoutActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK })
        } else {
            // Broadcast to dismiss the blackout screen
            val dismissIntent = Intent("com.evvovio.aselcam.DISMISS_BLACKOUT").apply {
                // setPackage limits delivery of the dismiss broadcast to receivers in this app.
                setPackage(packageName)
            }
            sendBroadcast(dismissIntent)
        }
    }

    /**
     * Returns a JSON snapshot of the device, the stream and the cameras. fps and bitrate_bps are
     * measured by the stream server, while the current_* fields are the encoder's configured
     * values.
     */
    override fun onGetDeviceInfo(): JSONObject {
        return JSONObject().apply {
            put("device_model", "${Build.MANUFACTURER} ${Build.MODEL}")
            put("android_version", Build.VERSION.RELEASE)
            val batteryManager = getSystemService(Context.BATTERY_SERVICE) as android.os.BatteryManager
            // BATTERY_PROPERTY_CAPACITY reports the remaining charge as a percentage.
            put("battery_level", batteryManager.getIntProperty(android.os.BatteryManager.BATTERY_PROPERTY_CAPACITY))
            put("fps", streamServer.currentFps.get())
            put("bitrate_bps", streamServer.currentBitrateBps.get())
            put("clients", streamServer.clientCount.get())
            put("is_streaming", _isStreaming.value)
            put("current_camera", cameraSession.currentCameraId)
            put("current_width", videoEncoder.currentWidth)
            put("current_height", videoEncoder.currentHeight)
            put("current_fps", videoEncoder.currentFps)
            put("current_bitrate", videoEncoder.currentBitrate)
            put("current_codec", videoEncoder.currentCodec)
            put("is_muted", audioEncoder.isMuted)
            put("audio_gain", audioEncoder.gain)
            put("is_camera_enabled", isCameraEnabledGlobal.value)
            put("preview_enabled", cameraSession.isPreviewEnabled)
            put("torch_enabled", cameraSession.isTorchEnabled)
            put("zoom", cameraSession.currentZoom)
            put("max_zoom", cameraSession.getMaxZoom())
            put("blackout_enabled", isBlackoutGlobal.value)
            put("device_orientation", eglPipeline.deviceOrientationDegrees)
            put("is_screen_mirroring", isScreenMirroringGlobal.value)

            // Camera capabilities are queried fresh on every call. Resolutions are formatted as
            // "WxH" strings, and fps ranges as "[lower, upper]" strings.
            val availableCams = CameraManagerHelper.getAvailableCameras(this@CameraStreamService)
            val camsArray = JSONArray()
            availableCams.forEach { cam ->
                camsArray.put(JSONObject().apply {
                    put("id", cam.id)
                    put("name", cam.name)
                    put("is_back", cam.isFacingBack)
                    put("max_zoom", cam.maxZoom)
                    put("has_flash", cam.hasFlash)
                    val resArray = JSONArray()
                    cam.supportedResolutions.forEach { resArray.put("${it.width}x${it.height}") }
                    put("resolutions", resArray)
                    val fpsArray = JSONArray()
                    cam.supportedFpsRanges.forEach { fpsArray.put("[${it.lower}, ${it.upper}]") }
                    put("fps_ranges", fpsArray)
                })
            }
            put("cameras", camsArray)
        }
    }
}
