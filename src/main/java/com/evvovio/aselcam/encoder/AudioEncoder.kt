/*
 * Captures microphone audio as 16-bit mono PCM at 24 kHz and sends it to a StreamServer as packets
 * built by Protocol.createPacket. start opens an AudioRecord, enables echo cancellation and noise
 * suppression where the device offers them, and launches a thread that reads, scales and
 * serializes samples. stop tears these down. The caller and the record thread share isRunning,
 * isMuted and gain, and the synchronized start, stop and setMuted keep changes to the recorder one
 * at a time.
 */
package com.evvovio.aselcam.encoder

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import android.util.Log
import com.evvovio.aselcam.network.Protocol
import com.evvovio.aselcam.network.StreamServer
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

class AudioEncoder(private val streamServer: StreamServer) {
    private val TAG = "AselCam_AudioEncoder"
    
    val sampleRate = 24000
    val channelConfig = AudioFormat.CHANNEL_IN_MONO
    val audioFormat = AudioFormat.ENCODING_PCM_16BIT
    
    private var audioRecord: AudioRecord? = null
    private var recordThread: Thread? = null
    private val isRunning = AtomicBoolean(false)
    @Volatile
    var isMuted = false
        private set
    
    private var echoCanceler: AcousticEchoCanceler? = null
    private var noiseSuppressor: NoiseSuppressor? = null

    @Volatile
    var gain: Float = 1.0f

    /**
     * Muting always releases the hardware through stop. Unmuting restarts only when
     * shouldBeRunning is true. isMuted is written first so that start's muted check sees the new
     * value.
     */
    @Synchronized
    fun setMuted(muted: Boolean, shouldBeRunning: Boolean) {
        isMuted = muted
        if (muted) {
            stop()
            Log.i(TAG, "Microphone muted -> AudioRecord hardware stopped & released")
        } else if (shouldBeRunning) {
            start()
            Log.i(TAG, "Microphone unmuted -> AudioRecord hardware started")
        }
    }

    @Synchronized
    fun start() {
        if (isMuted) {
            Log.i(TAG, "Microphone is muted, skipping AudioRecord start")
            return
        }
        // getAndSet makes a second start while running a no-op. Every failure path below resets
        // the flag so a later start can retry.
        if (isRunning.getAndSet(true)) return
        
        // A negative error code from getMinBufferSize is also replaced by 2048 here.
        val minBufferSize = maxOf(
            AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat),
            2048
        )
        
        try {
            val recorder = AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                sampleRate,
                channelConfig,
                audioFormat,
                minBufferSize
            )
            
            if (recorder.state != AudioRecord.STATE_INITIALIZED) {
                Log.e(TAG, "AudioRecord failed to initialize")
                recorder.release()
                isRunning.set(false)
                return
            }
            
            // Setup AEC and Noise Suppression
            val sessionId = recorder.audioSessionId
            if (AcousticEchoCanceler.isAvailable()) {
                try {
                    echoCanceler = AcousticEchoCanceler.create(sessionId)?.apply {
                        enabled = true
                    }
                } catch (e: Exception) {}
            }
            if (NoiseSuppressor.isAvailable()) {
                try {
                    noiseSuppressor = NoiseSuppressor.create(sessionId)?.apply {
                        enabled = true
                    }
                } catch (e: Exception) {}
            }
            
            recorder.startRecording()
            audioRecord = recorder
            
            recordThread = thread(name = "AselCam-AudioRecord") {
                val buffer = ShortArray(960) // 40ms of 24kHz mono audio (960 samples)
                // Two bytes per 16-bit sample, so 960 samples need 1920 bytes.
                val byteBuffer = ByteArray(1920)
                // Reads continue when no client is connected, but those samples are dropped rather
                // than queued.
                while (isRunning.get() && !isMuted) {
                    val samplesRead = recorder.read(buffer, 0, buffer.size)
                    if (samplesRead > 0 && streamServer.clientCount.get() > 0) {
                        // gain is read once per block, so the whole block uses one factor.
                        // Example: the sample 20000 at gain 2.0 gives 40000, which is clamped to
                        // 32767.
                        val g = gain
                        // Microsecond timestamp from the monotonic clock, taken after the read
                        // returns.
                        val ts = System.nanoTime() / 1000
                        var idx = 0
                        for (i in 0 until samplesRead) {
                            var value = buffer[i].toInt()
                            if (g != 1.0f) {
                                value = (value * g).toInt().coerceIn(-32768, 32767)
                            }
                            // Little-endian short to bytes conversion
                            byteBuffer[idx++] = (value and 0xFF).toByte()
                            // Example: -2 is 0xFFFE, giving the bytes 0xFE then 0xFF.
                            byteBuffer[idx++] = ((value shr 8) and 0xFF).toByte()
                        }
                        // Trims to the bytes written, e.g. 480 samples read give a 960-byte
                        // payload.
                        val pcmPayload = byteBuffer.copyOf(idx)
                        val packet = Protocol.createPacket(3.toByte(), 0.toByte(), ts, pcmPayload)
                        streamServer.sendAudioPacket(packet)
                    }
                }
            }
            
            Log.i(TAG, "Audio encoder started at $sampleRate Hz (Mono)")
        } catch (e: Exception) {
            Log.e(TAG, "Audio start error: ${e.message}")
            isRunning.set(false)
        }
    }

    @Synchronized
    fun stop() {
        // Only the call that flips the flag from true to false does the teardown, so repeated
        // stops do nothing.
        if (!isRunning.getAndSet(false)) return
        
        try {
            audioRecord?.stop()
        } catch (e: Exception) {}
        
        try {
            recordThread?.interrupt()
            // The join is capped at 400 ms, so stop does not wait indefinitely on the record loop.
            recordThread?.join(400)
        } catch (e: Exception) {}
        recordThread = null
        
        try {
            // Release comes after the join attempt, giving the thread time to leave its read
            // first.
            audioRecord?.release()
        } catch (e: Exception) {}
        audioRecord = null
        
        try {
            echoCanceler?.release()
            noiseSuppressor?.release()
        } catch (e: Exception) {}
        
        echoCanceler = null
        noiseSuppressor = null
        Log.i(TAG, "Audio encoder stopped")
    }
}
