/*
 * Tests the streaming side of the service through MediaClient, which connects to port 4747 and
 * parses packets. Each packet is a type byte, a flags byte, an 8-byte timestamp in microseconds
 * and a 4-byte length, then the payload, read big-endian by DataInputStream. The tests check
 * encoder output order, gain clamping, the 440 Hz tone from the device microphone and stop via the
 * notification action. They also check server restart after a bind failure, camera shutdown, frame
 * routing to encoder and preview, and sensor orientation.
 */
package com.evvovio.aselcam

import android.content.Intent
import android.graphics.SurfaceTexture
import android.hardware.SensorManager
import android.util.Size
import android.view.Surface
import com.evvovio.aselcam.camera.CameraSession
import com.evvovio.aselcam.devices.Devices
import com.evvovio.aselcam.devices.Egl
import com.evvovio.aselcam.network.CommandServer
import com.evvovio.aselcam.network.StreamServer
import com.evvovio.aselcam.service.CameraStreamService
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.util.ReflectionHelpers
import java.io.Closeable
import java.io.DataInputStream
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.atomic.AtomicBoolean

/** A PC-side client of port 4747 reading Protocol packets. */
class MediaClient(timeoutMs: Int = 5000) : Closeable {
    class Packet(val type: Int, val flags: Int, val timestampUs: Long, val payload: ByteArray)

    /**
     * The read timeout bounds every blocking read; a read that times out throws
     * SocketTimeoutException.
     */
    private val socket = Socket("127.0.0.1", 4747).apply { soTimeout = timeoutMs }
    private val input = DataInputStream(socket.getInputStream())

    /**
     * Arguments evaluate left to right, matching the wire order: type, flags, timestamp, length,
     * then exactly that many payload bytes.
     */
    fun next() = Packet(input.readUnsignedByte(), input.readUnsignedByte(), input.readLong(),
        ByteArray(input.readInt()).also { input.readFully(it) })

    /** Reads packets until [done] holds for those read so far (at most 20 s). */
    fun readUntil(done: (List<Packet>) -> Boolean): List<Packet> {
        val packets = mutableListOf<Packet>()
        // The 20 s deadline is checked only between packets, and a single read can still block
        // until the socket timeout.
        val end = System.currentTimeMillis() + 20_000
        while (!done(packets)) {
            assertTrue("stream too slow: ${packets.size} packets", System.currentTimeMillis() < end)
            packets += next()
        }
        return packets
    }

    /** Reads what is still in flight until the stream goes quiet (or 100 packets came); returns the count. */
    fun countUntilQuiet(): Int {
        var n = 0
        // A read timeout is the normal end. The loop stops at 100 so a stream that never stops
        // cannot hang the test.
        try { while (n < 100) { next(); n++ } } catch (_: SocketTimeoutException) {}
        return n
    }

    override fun close() = socket.close()
}

@RunWith(RobolectricTestRunner::class)
class StreamingTest {
    @get:Rule val services = ServiceRule()
    private val service get() = services.service

    private fun start(preview: Surface? = null) =
        service.startStreaming("0", 1280, 720, 30, 4_000_000, "h264", preview)

    /**
     * Everything that is not type 3, which the tests treat as audio.
     */
    private fun List<MediaClient.Packet>.video() = filter { it.type != 3 }

    /**
     * Payload bytes are little-endian 16-bit PCM, low byte first. The low byte is masked to stay
     * unsigned: bytes 0x34, 0x12 give 0x1234. An odd trailing byte is dropped.
     */
    private fun MediaClient.Packet.samples() =
        ShortArray(payload.size / 2) { ((payload[2 * it + 1].toInt() shl 8) or (payload[2 * it].toInt() and 0xff)).toShort() }

    @Test
    fun audioGainScalesAndClampsSamples() {
        // 3 × 12000 = 36000 exceeds 32767, so every packet's peaks must clamp to 32767 and troughs
        // to −32768. The gain is set before start so every packet carries it.
        service.onSetAudioGain(3f) // the tone's peaks (12000) would reach 36000
        start()
        MediaClient().use { client ->
            val audio = client.readUntil { p -> p.count { it.type == 3 } >= 3 }.filter { it.type == 3 }
            val peaks = audio.map { a -> a.samples().maxOf { it.toInt() } }
            assertTrue("peaks $peaks", peaks.all { it == 32767 })
            assertTrue(audio.all { a -> a.samples().minOf { it.toInt() } == -32768 })
        }
    }

    @Test
    fun clientGetsConfigKeyFramesDeltasAndTone() {
        // The client is connected before start, so it sees the encoder's very first packets.
        MediaClient().use { client ->
            start() // connected first, so the encoder's first frames reach the client in order
            val packets = client.readUntil { p -> p.video().count { it.flags == 0 } >= 5 && p.count { it.type == 3 } >= 3 }
            val video = packets.video()
            // The first two video packets, both with flag 1, are type 4 and then type 1. By the
            // test's name these are the config packet and the key frame; all later video is type
            // 1.
            assertEquals(4 to 1, video[0].type to video[0].flags)
            assertEquals(1 to 1, video[1].type to video[1].flags)
            val deltas = video.drop(2).filter { it.flags == 0 }.map { it.timestampUs }
            // Delta timestamps never go backwards and must actually advance from first to last.
            assertTrue("delta timestamps $deltas", deltas.zipWithNext().all { (a, b) -> a <= b } && deltas.last() > deltas.first())
            assertTrue(video.drop(2).all { it.type == 1 })

            for (audio in packets.filter { it.type == 3 }) {
                val s = audio.samples()
                // An amplitude-12000 sine has an RMS of about 12000/√2 ≈ 8485, so 5000 leaves room
                // for partial periods.
                val rms = Math.sqrt(s.sumOf { it.toDouble() * it } / s.size)
                val crossings = s.toList().zipWithNext().count { (a, b) -> (a < 0) != (b < 0) }
                // A sine crosses zero twice per period, so a 1024-sample packet at the 24 kHz rate
                // this test expects gives 2 × 440 × 1024 / 24000 ≈ 37.5 crossings.
                val expected = 2.0 * 440 * s.size / 24000 // a 440 Hz sine at 24 kHz
                assertTrue("rms $rms", rms > 5000)
                assertTrue("zero crossings $crossings, expected about $expected", Math.abs(crossings - expected) <= 3)
            }

            // A client joining mid-stream must first get the same config payload as the first
            // client, then a flag-1 type-1 packet, before any delta.
            MediaClient().use { late ->
                val first = late.readUntil { it.size >= 2 }
                assertEquals(4 to 1, first[0].type to first[0].flags)
                assertArrayEquals(video[0].payload, first[0].payload)
                assertEquals(1 to 1, first[1].type to first[1].flags)
            }
        }
    }

    @Test
    fun notificationStopActionEndsStreaming() {
        start()
        MediaClient(timeoutMs = 1500).use { client ->
            client.readUntil { p -> p.any { it.type == 1 && it.flags == 0 } }
            assertTrue(shadowOf(service).lastForegroundNotificationId != 0)

            // Delivers ACTION_STOP the way the notification button would, as the second start
            // command.
            services.controller.withIntent(Intent(services.app, CameraStreamService::class.java).setAction(CameraStreamService.ACTION_STOP)).startCommand(0, 2)

            assertFalse(CameraStreamService.isStreamingGlobal.value)
            // Foreground must end with the notification removed, and the service must stop itself.
            assertTrue(shadowOf(service).isForegroundStopped && shadowOf(service).notificationShouldRemoved)
            assertTrue(shadowOf(service).isStoppedBySelf)
            val after = client.countUntilQuiet() // packets already in flight, then nothing more comes
            assertTrue("packets after stop: $after", after < 100)
        }
    }

    @Test
    fun serversListenAgainAfterAFailedStart() {
        // Port 0 picks a free port; holding it open makes both servers' binds fail.
        val blocker = ServerSocket(0)
        val port = blocker.localPort
        // Bound references let one loop start and stop a StreamServer and a CommandServer alike.
        val servers = listOf(StreamServer(port).run { Triple(this, ::start, ::stop) },
            CommandServer(port, service).run { Triple(this, ::start, ::stop) })
        for ((server, start, _) in servers) {
            start() // the port is taken, so binding fails
            // isRunning must drop back to false after the failed bind; otherwise the second start
            // could be ignored.
            waitUntil("the failed start ends") { !ReflectionHelpers.getField<AtomicBoolean>(server, "isRunning").get() }
        }
        blocker.close()
        for ((_, start, stop) in servers) {
            start()
            // Retries the connect until the restarted server accepts, then stops it so the port is
            // freed.
            waitUntil("listening again") { runCatching { Socket("127.0.0.1", port).close() }.isSuccess }
            stop()
        }
    }

    @Test
    fun cameraStoppedRightAfterOpeningStaysClosed() {
        val texture = SurfaceTexture(7)
        val surface = Surface(texture)
        val camera = CameraSession(services.app)
        // Five quick start and stop pairs, each stop right after opening.
        repeat(5) {
            camera.startCamera("0", surface, null, Size(1280, 720), 30)
            camera.stopCamera()
        }
        // Gives any late-opening camera time to post frames. The texture's timestamp then must not
        // change over the next 300 ms.
        Thread.sleep(300)
        val last = texture.timestamp
        Thread.sleep(300)
        assertEquals("camera frames after stop", last, texture.timestamp)
        surface.release()
    }

    @Test
    fun eglPipeline_drawsToEncoderWithClientsAndToPreviewWhenEnabled() {
        val preview = Surface(SurfaceTexture(42))
        start(preview)
        val encoder = service.videoEncoder.inputSurface!!
        // Preview frames flow, but while no client is connected the count for the encoder's input
        // surface stays 0.
        waitUntil("preview frames") { Egl.swapsOn(preview) >= 5 }
        assertEquals("no client, no encoding", 0, Egl.swapsOn(encoder))

        MediaClient().use { client ->
            waitUntil("encoder frames with a client") { Egl.swapsOn(encoder) >= 5 }
            service.onSetPreviewEnabled(false)
            var base = Egl.swapsOn(encoder)
            // Waits two more encoder frames so a frame already in progress at the switch is
            // counted before the snapshot.
            waitUntil("frames settle") { Egl.swapsOn(encoder) >= base + 2 }
            val previewOff = Egl.swapsOn(preview)
            base = Egl.swapsOn(encoder)
            waitUntil("more encoder frames") { Egl.swapsOn(encoder) >= base + 5 }
            // The encoder advanced five frames while the preview count did not move.
            assertEquals("preview off", previewOff, Egl.swapsOn(preview))
            // Reads one packet, so the encoder output reached the client.
            client.next()
        }
        // Waits until the server sees the disconnect; only then should encoding stop.
        waitUntil("client gone") { service.streamServer.clientCount.get() == 0 }
        service.onSetPreviewEnabled(true)
        val base = Egl.swapsOn(preview)
        waitUntil("frames settle") { Egl.swapsOn(preview) >= base + 2 }
        val encoderOff = Egl.swapsOn(encoder)
        waitUntil("preview frames again") { Egl.swapsOn(preview) >= base + 7 }
        // With preview on again and no client, seven more preview frames pass while the encoder
        // count stays frozen.
        assertEquals("client gone, no encoding", encoderOff, Egl.swapsOn(encoder))
        preview.release()
    }

    @Test
    fun landscapeSensorEventSetsDeviceOrientation() {
        val sensors = services.app.getSystemService(SensorManager::class.java)
        // Device on its side: gravity along the x axis, the accelerometer reads +g on -x
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(Devices.accelerometer).setValues(floatArrayOf(-9.81f, 0f, 0f)).setTimestamp(System.nanoTime()).build())
        // −9.81 on x means the device lies on its side, which must map to 90 both in the reply to
        // get_device_info and in the process-wide flag.
        assertEquals(90, service.onGetDeviceInfo().getInt("device_orientation"))
        assertEquals(90, CameraStreamService.deviceOrientationGlobal.value)
    }
}
