/*
 * Runs a hardware MediaCodec video encoder that is fed through an input Surface and forwards its
 * output to a StreamServer. start first stops any previous session. It then walks a prioritized
 * list of sizes and MIME types until one configures, records the chosen settings and spawns a
 * drain thread. runDrainLoop pulls encoded buffers, gives them Annex B start codes and caches
 * codec configuration. It sends frames only while clients are connected, and it prepends the
 * cached configuration to every keyframe. The Surface returned by start stays valid only until the
 * next stop or start.
 */
package com.evvovio.aselcam.encoder

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Bundle
import android.util.Log
import android.view.Surface
import com.evvovio.aselcam.network.Protocol
import com.evvovio.aselcam.network.StreamServer
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * Hardware H.264 / H.265 MediaCodec encoder that streams its output through the StreamServer.
 */
class VideoEncoder(
    private val streamServer: StreamServer
) {
    private val TAG = "AselCam_VideoEncoder"
    /**
     * Set only after a candidate configures. requestKeyFrame and setBitrate act on it and do
     * nothing while it is null.
     */
    private var mediaCodec: MediaCodec? = null
    /**
     * The Surface handed back by start, which frames are drawn into. stop releases it and sets it
     * back to null.
     */
    var inputSurface: Surface? = null
        private set
        
    /**
     * Cleared first in stop, so the drain loop exits and errors caused by the teardown are not
     * logged.
     */
    private val running = AtomicBoolean(false)
    val isRunning: Boolean get() = running.get()
    private var drainThread: Thread? = null
    
    /**
     * These hold the settings start actually chose. They differ from the request when a fallback
     * candidate was used, e.g. 992x736 for a 1000x750 request whose exact size was rejected.
     */
    var currentWidth = 1920
        private set
    var currentHeight = 1080
        private set
    var currentFps = 30
        private set
    var currentBitrate = 4_000_000
        private set
    var currentCodec = "h264"
        private set
    
    // Cached codec configuration NAL packet payload
    @Volatile
    private var codecConfigBytes: ByteArray? = null

    /**
     * Start the encoder and its output draining thread.
     * @return the encoder's input Surface.
     */
    fun start(
        width: Int = 1920, 
        height: Int = 1080, 
        fps: Int = 30, 
        bitrate: Int = 4_000_000,
        codec: String = "h264"
    ): Surface {
        // stop runs inside this lock. JVM monitors are reentrant, so the nested synchronized in
        // stop does not block.
        synchronized(this) {
            stop()
            
            val normCodec = codec.lowercase()
            // Any codec name other than h265 or hevc, in any letter case, selects AVC.
            val baseMime = if (normCodec == "h265" || normCodec == "hevc") MediaFormat.MIMETYPE_VIDEO_HEVC else MediaFormat.MIMETYPE_VIDEO_AVC
            
            // Round down to a multiple of 16
            val safeW = (width / 16) * 16
            // Example: 1920x1080 becomes 1920x1072, and 1000x750 becomes 992x736.
            val safeH = (height / 16) * 16
            
            // Portrait and square are judged on the requested size, not the rounded one.
            val isPortrait = height > width
            val isSquare = width == height
            // Heights that round below 240 become 480, and widths below 320 become 640 in the next
            // candidate. For example, 300x200 gives a second candidate of 640x480.
            val safeH720 = if (safeH < 240) 480 else safeH
            
            // Build prioritized candidate list: the requested size first, then the 16-aligned size,
            // then common fallback sizes, ending with AVC.
            val candidates = mutableListOf<Triple<Int, Int, String>>()
            candidates.add(Triple(width, height, baseMime)) // exact requested size (w, h)
            candidates.add(Triple(if (safeW < 320) 640 else safeW, safeH720, baseMime))
            
            if (isSquare) {
                candidates.add(Triple(1080, 1080, baseMime))
                candidates.add(Triple(720, 720, baseMime))
                candidates.add(Triple(720, 720, MediaFormat.MIMETYPE_VIDEO_AVC))
            } else if (isPortrait) {
                val ar = width.toFloat() / height
                // Example: 768x1024 gives 0.75 and takes the 720x960 branch, while 1080x1920 gives
                // 0.5625 and takes the 720x1280 branch.
                if (ar > 0.65f) {
                    candidates.add(Triple(720, 960, baseMime)) // tablets and square-ish portrait
                    candidates.add(Triple(720, 960, MediaFormat.MIMETYPE_VIDEO_AVC))
                } else {
                    candidates.add(Triple(720, 1280, baseMime))
                    candidates.add(Triple(720, 1280, MediaFormat.MIMETYPE_VIDEO_AVC))
                    candidates.add(Triple(608, 1080, MediaFormat.MIMETYPE_VIDEO_AVC))
                }
            } else {
                // Aspect ratio below 1.5 (e.g. 4:3): try 4:3 sizes in AVC too
                val ar = width.toFloat() / height
                // Example: 1024x768 gives about 1.33 and tries the 4:3 sizes first, while
                // 1920x1080 gives 1.78 and skips them.
                if (ar < 1.5f) {
                    candidates.add(Triple(1440, 1080, MediaFormat.MIMETYPE_VIDEO_AVC))
                    candidates.add(Triple(960, 720, MediaFormat.MIMETYPE_VIDEO_AVC))
                }
                candidates.add(Triple(1920, 1080, MediaFormat.MIMETYPE_VIDEO_AVC))
                candidates.add(Triple(1280, 720, MediaFormat.MIMETYPE_VIDEO_AVC))
            }
            
            var finalMime = baseMime
            var targetW = width
            var targetH = height
            var mediaCodecObj: MediaCodec? = null
            var inputSurfaceObj: Surface? = null
            
            // Try each candidate sequentially, both with and without the low-latency keys
            for ((tryW, tryH, tryMime) in candidates.distinct()) {
                // distinct() drops repeated entries. A 1280x720 h264 request lists 1280x720 AVC
                // three times but tries it once. Each entry is tried with the low-latency keys and
                // then without them before the next entry.
                var configured = tryConfigureEncoder(tryMime, createMediaFormat(tryMime, tryW, tryH, fps, bitrate, true))
                if (configured != null) {
                    mediaCodecObj = configured.first
                    inputSurfaceObj = configured.second
                    targetW = tryW
                    targetH = tryH
                    finalMime = tryMime
                    break
                }
                
                // Fallback without the low-latency keys
                configured = tryConfigureEncoder(tryMime, createMediaFormat(tryMime, tryW, tryH, fps, bitrate, false))
                if (configured != null) {
                    mediaCodecObj = configured.first
                    inputSurfaceObj = configured.second
                    targetW = tryW
                    targetH = tryH
                    finalMime = tryMime
                    break
                }
            }
            
            // Every candidate failed both ways. The exception reaches the caller after the
            // previous session has already been stopped.
            if (mediaCodecObj == null || inputSurfaceObj == null) {
                throw IllegalStateException("Failed to configure MediaCodec for any candidate resolution")
            }
            
            val startedCodec = mediaCodecObj

            
            currentWidth = targetW
            currentHeight = targetH
            currentFps = fps
            currentBitrate = bitrate
            // Derived from the MIME that actually configured, so an h265 request that fell back to
            // AVC reports h264.
            currentCodec = if (finalMime == MediaFormat.MIMETYPE_VIDEO_HEVC) "hevc" else "h264"
            
            // Cleared so no keyframe of the new session is prefixed with the previous session's
            // configuration.
            codecConfigBytes = null // Reset config cache
            mediaCodec = startedCodec
            inputSurface = inputSurfaceObj
            // Set before the thread starts, so its loop condition is already true on entry.
            running.set(true)
            
            Log.i(TAG, "MediaCodec started: ${currentWidth}x$currentHeight @ $currentFps fps, $currentBitrate bps ($finalMime)")
            
            // Drain thread to read frames asynchronously
            drainThread = thread(name = "AselCam-VideoDrain") {
                // The thread receives this codec instance directly and does not read the
                // mediaCodec field.
                runDrainLoop(startedCodec, finalMime)
            }
            
            return inputSurfaceObj
        }
    }

    /**
     * Builds a Surface-input format. With lowLatency it adds VBR mode, zero latency and priority
     * 0, and start retries without these keys when configuration fails.
     */
    private fun createMediaFormat(
        mimeType: String,
        width: Int,
        height: Int,
        fps: Int,
        bitrate: Int,
        lowLatency: Boolean
    ): MediaFormat {
        val format = MediaFormat.createVideoFormat(mimeType, width, height)
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
        format.setInteger(MediaFormat.KEY_FRAME_RATE, fps)
        // Keyframe every second
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
        
        // Repeat the previous frame when no new frame arrives, at least 15 times per second
        val safeFps = if (fps < 15) 15 else fps
        // Example: fps 10 is raised to 15, giving 66666 µs, while fps 30 gives 33333 µs.
        val repeatUs = 1_000_000L / safeFps
        format.setLong("repeat-previous-frame-after", repeatUs)
        
        if (lowLatency) {
            format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR)
            format.setInteger(MediaFormat.KEY_LATENCY, 0)
            format.setInteger(MediaFormat.KEY_PRIORITY, 0) // Real-time operational priority
        }
        return format
    }

    /**
     * Creates, configures, makes the input Surface and starts, in the order MediaCodec requires.
     * Any failure releases the partly built codec and its input Surface and returns null so start
     * can try the next candidate.
     */
    private fun tryConfigureEncoder(mimeType: String, format: MediaFormat): Pair<MediaCodec, Surface>? {
        var codec: MediaCodec? = null
        var surface: Surface? = null
        return try {
            codec = MediaCodec.createEncoderByType(mimeType)
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            surface = codec.createInputSurface()
            codec.start()
            Pair(codec, surface)
        } catch (e: Exception) {
            Log.w(TAG, "MediaCodec configure attempt failed ($format): ${e.message}")
            try { codec?.release() } catch (err: Exception) {}
            surface?.release()
            null
        }
    }

    /**
     * Polls with a 15 ms timeout, so an idle loop rechecks running at least that often. Other
     * negative return codes fall through both branches. Any exception ends the loop for good.
     */
    private fun runDrainLoop(codec: MediaCodec, mimeType: String) {
        val bufferInfo = MediaCodec.BufferInfo()
        val videoCodecId = if (mimeType == MediaFormat.MIMETYPE_VIDEO_HEVC) 2 else 1
        
        while (running.get()) {
            try {
                val outputBufferId = codec.dequeueOutputBuffer(bufferInfo, 15_000)
                // Configuration taken from csd-0 and csd-1 of the new output format is cached and
                // sent to the server, as is any buffer flagged as codec config below.
                if (outputBufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // Extract SPS/PPS from output format updates
                    val format = codec.outputFormat
                    val sps = extractCsdFromFormat(format)
                    if (sps != null && sps.isNotEmpty()) {
                        codecConfigBytes = sps
                        val configPacket = Protocol.createPacket(
                            4.toByte(), 
                            1.toByte(), 
                            System.nanoTime() / 1000, 
                            sps
                        )
                        streamServer.setCodecConfig(configPacket)
                    }
                } else if (outputBufferId >= 0) {
                    val isCodecConfig = (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0
                    val hasClients = streamServer.clientCount.get() > 0
                    
                    val buffer = codec.getOutputBuffer(outputBufferId)
                    if (buffer != null && bufferInfo.size > 0) {
                        // Config buffers are always copied so the cache stays current. Ordinary
                        // frames are copied only while someone is connected and are otherwise
                        // dropped.
                        if (isCodecConfig || hasClients) {
                            // Limits the view to offset..offset+size, because the buffer can hold
                            // data outside that region.
                            buffer.position(bufferInfo.offset)
                            buffer.limit(bufferInfo.offset + bufferInfo.size)
                            val bytes = ByteArray(bufferInfo.size)
                            buffer.get(bytes)
                            
                            var finalBytes = ensureAnnexB(bytes)
                            val isKeyframe = (bufferInfo.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0
                            
                            if (isCodecConfig) {
                                codecConfigBytes = finalBytes
                                val configPacket = Protocol.createPacket(
                                    4.toByte(),
                                    1.toByte(),
                                    bufferInfo.presentationTimeUs,
                                    finalBytes
                                )
                                streamServer.setCodecConfig(configPacket)
                            } else if (hasClients) {
                                // Prepend SPS/PPS to keyframe packet
                                val config = codecConfigBytes
                                if (isKeyframe && config != null) {
                                    // Example: a 30-byte configuration and a 5000-byte keyframe
                                    // form one 5030-byte payload, so every keyframe packet carries
                                    // the configuration.
                                    finalBytes = config + finalBytes
                                }
                                
                                val packet = Protocol.createPacket(
                                    videoCodecId.toByte(),
                                    (if (isKeyframe) 1 else 0).toByte(),
                                    bufferInfo.presentationTimeUs,
                                    finalBytes
                                )
                                streamServer.sendVideoFrame(packet, isKeyframe)
                            }
                        }
                    }
                    // Every dequeued buffer goes back to the codec, including dropped or empty
                    // ones. Otherwise the encoder would run out of output buffers.
                    codec.releaseOutputBuffer(outputBufferId, false)
                }
            } catch (e: Exception) {
                // An exception raised while stop is releasing the codec is expected, so it is not
                // logged.
                if (running.get()) {
                    Log.e(TAG, "Drain error: ${e.message}")
                }
                break
            }
        }
    }
    
    /**
     * Request synchronous intra frame generation immediately.
     */
    fun requestKeyFrame() {
        // Asks the current codec for an immediate sync frame. With no codec running this only
        // logs.
        try {
            val params = Bundle()
            params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0)
            mediaCodec?.setParameters(params)
            Log.d(TAG, "Requested sync keyframe from encoder")
        } catch (e: Exception) {
            Log.w(TAG, "Failed to request sync keyframe: ${e.message}")
        }
    }

    /**
     * Data that already starts with a 4- or 3-byte start code is returned unchanged. Otherwise 00
     * 00 00 01 is prepended, so 10 bytes become 14. Only the leading bytes are checked.
     */
    private fun ensureAnnexB(bytes: ByteArray): ByteArray {
        if (bytes.size >= 4 && bytes[0] == 0.toByte() && bytes[1] == 0.toByte() && bytes[2] == 0.toByte() && bytes[3] == 1.toByte()) {
            return bytes
        }
        if (bytes.size >= 3 && bytes[0] == 0.toByte() && bytes[1] == 0.toByte() && bytes[2] == 1.toByte()) {
            return bytes
        }
        val outBytes = ByteArray(bytes.size + 4)
        outBytes[0] = 0
        outBytes[1] = 0
        outBytes[2] = 0
        outBytes[3] = 1
        System.arraycopy(bytes, 0, outBytes, 4, bytes.size)
        return outBytes
    }

    @Synchronized
    fun setBitrate(newBitrate: Int) {
        // Recorded even when no codec is running or the update fails, so it reflects the last
        // request.
        currentBitrate = newBitrate
        try {
            val params = Bundle()
            params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, newBitrate)
            mediaCodec?.setParameters(params)
            Log.i(TAG, "Updated encoder bitrate dynamically to $newBitrate bps")
        } catch (e: Exception) {
            Log.w(TAG, "Failed to update bitrate dynamically: ${e.message}")
        }
    }

    /**
     * Reads csd-0 and then csd-1 through duplicate(), which leaves the format's buffer positions
     * untouched. Each part gets a start code and the parts are concatenated. Returns null when
     * both are missing or empty, or on any error.
     */
    private fun extractCsdFromFormat(format: MediaFormat): ByteArray? {
        return try {
            val csd0 = format.getByteBuffer("csd-0")
            val csd1 = format.getByteBuffer("csd-1")
            val buffers = mutableListOf<ByteArray>()
            
            if (csd0 != null && csd0.remaining() > 0) {
                val b = ByteArray(csd0.remaining())
                csd0.duplicate().get(b)
                buffers.add(ensureAnnexB(b))
            }
            if (csd1 != null && csd1.remaining() > 0) {
                val b = ByteArray(csd1.remaining())
                csd1.duplicate().get(b)
                buffers.add(ensureAnnexB(b))
            }
            
            if (buffers.isEmpty()) null else buffers.reduce { acc, bytes -> acc + bytes }
        } catch (e: Exception) {
            null
        }
    }

    fun stop() {
        synchronized(this) {
            // Only the call that clears running does the teardown. The flag is cleared before the
            // codec is released, so the drain loop winds down first.
            if (!running.getAndSet(false)) return
            
            try {
                drainThread?.interrupt()
                // The join waits at most 500 ms, and the codec is stopped and released either way.
                drainThread?.join(500)
            } catch (e: Exception) {}
            drainThread = null
            
            try {
                mediaCodec?.stop()
            } catch (e: Exception) {}
            try {
                mediaCodec?.release()
            } catch (e: Exception) {}
            mediaCodec = null
            
            try {
                inputSurface?.release()
            } catch (e: Exception) {}
            inputSurface = null
            
            codecConfigBytes = null
            Log.i(TAG, "Video encoder stopped")
        }
    }
}
