/*
 * Stand-ins for the phone's devices under Robolectric (camera, video encoder, microphone, sensors,
 * battery, screen-capture consent). Installed by the test rule and the app runner before the service starts.
 * The camera frames, encoder and EGL surfaces are shadows (Camera.kt, Encoder.kt) registered in
 * robolectric.properties; install() gives the devices their fixed characteristics.
 */
package com.evvovio.aselcam.devices

import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.ImageFormat
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.params.HighSpeedVideoConfiguration
import android.hardware.camera2.params.StreamConfiguration
import android.hardware.camera2.params.StreamConfigurationDuration
import android.hardware.camera2.params.StreamConfigurationMap
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.os.BatteryManager
import android.os.Binder
import android.os.Bundle
import android.os.IInterface
import android.util.Range
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowSensor
import java.lang.reflect.Proxy

object Devices {
    /** The accelerometer, for tests that deliver sensor events. */
    lateinit var accelerometer: Sensor
        private set

    fun install(app: Application) {
        Egl.reset()
        val cameras = app.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        if ("0" !in cameras.cameraIdList) { // each test has a fresh CameraManager; a second install changes nothing
            shadowOf(cameras).addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK, flash = true, sensor = 90, maxZoom = 8f))
            shadowOf(cameras).addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT, flash = false, sensor = 270, maxZoom = 4f))
        }
        ShadowAudioRecord.setSourceProvider { record -> Microphone(record.sampleRate) }
        val sensors = app.getSystemService(SensorManager::class.java)!!
        accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            ?: ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also { shadowOf(sensors).addSensor(it) }
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 76)
    }

    private val SIZES = listOf(1920 to 1080, 1440 to 1080, 1280 to 720, 960 to 720, 640 to 480)

    private fun camera(facing: Int, flash: Boolean, sensor: Int, maxZoom: Float): CameraCharacteristics {
        val cc = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(cc).apply {
            set(CameraCharacteristics.LENS_FACING, facing)
            set(CameraCharacteristics.SENSOR_ORIENTATION, sensor)
            set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash)
            set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 30), Range(30, 30), Range(24, 24)))
            set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, Range(1f, maxZoom))
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streamMap())
        }
        return cc
    }

    /** Output sizes for PRIVATE (surface) streams: what MediaCodec and SurfaceTexture targets may use. */
    private fun streamMap(): StreamConfigurationMap {
        val private = 0x22 // HAL_PIXEL_FORMAT_IMPLEMENTATION_DEFINED, i.e. ImageFormat.PRIVATE
        val cfg = SIZES.map { (w, h) -> StreamConfiguration(private, w, h, false) }.toTypedArray()
        val dur = SIZES.map { (w, h) -> StreamConfigurationDuration(private, w, h, 33_333_333L) }.toTypedArray()
        val stall = SIZES.map { (w, h) -> StreamConfigurationDuration(private, w, h, 0L) }.toTypedArray()
        val e = arrayOf<StreamConfiguration>(); val ed = arrayOf<StreamConfigurationDuration>()
        return StreamConfigurationMap(cfg, dur, stall, e, ed, ed, e, ed, ed, e, ed, ed, e, ed, ed,
            arrayOf<HighSpeedVideoConfiguration>(), null, false)
    }

    /** A 440 Hz tone, 16-bit mono at the recorder's rate, delivered in real time as a microphone would. */
    private class Microphone(private val rate: Int) : ShadowAudioRecord.AudioRecordSource {
        private var n = 0L
        private var startNs = 0L

        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            if (startNs == 0L) startNs = System.nanoTime()
            for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = (12000 * Math.sin(2 * Math.PI * 440 * n++ / rate)).toInt().toShort()
            val dueMs = (startNs + n * 1_000_000_000L / rate - System.nanoTime()) / 1_000_000
            if (dueMs > 0) try { Thread.sleep(dueMs) } catch (_: InterruptedException) { Thread.currentThread().interrupt() }
            return sizeInShorts
        }
    }

    /**
     * The result intent of the screen-capture consent dialog after the user allowed it: it carries a projection
     * token (IMediaProjection binder) that MediaProjectionManager.getMediaProjection accepts.
     */
    fun screenCaptureResult(): Intent {
        val binder = Binder()
        var callback: IMediaProjectionCallback? = null
        val projection = Proxy.newProxyInstance(IMediaProjection::class.java.classLoader, arrayOf(IMediaProjection::class.java)) { _, m, args ->
            when (m.name) {
                "asBinder" -> binder
                "start", "registerCallback" -> { callback = args!![0] as IMediaProjectionCallback; null }
                "stop" -> { callback?.onStop(); null }
                "isValid", "canProjectVideo" -> true
                "applyVirtualDisplayFlags" -> args!![0]
                "getTaskId" -> -1
                else -> when (m.returnType) { java.lang.Boolean.TYPE -> false; Integer.TYPE -> 0; else -> null }
            }
        } as IInterface
        binder.attachInterface(projection, IMediaProjection::class.java.name)
        return Intent().putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder) })
    }
}
