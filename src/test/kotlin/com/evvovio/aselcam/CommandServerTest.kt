/*
 * Drives the command port 4748 of a service set up by ServiceRule over one TCP connection per
 * test, sending newline-terminated JSON and reading one JSON reply line each. Replies match
 * requests only by order, and a good command after bad ones shows the server kept reading.
 */
package com.evvovio.aselcam

import com.evvovio.aselcam.service.CameraStreamService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.BufferedReader
import java.io.PrintWriter
import java.net.Socket

/** Remote control on 4748, through the real service as Android creates it, over a real socket. */
@RunWith(RobolectricTestRunner::class)
class CommandServerTest {
    @get:Rule
    val services = ServiceRule()

    /**
     * Blocks for exactly one reply line. The autoflushing PrintWriter sends the line on println,
     * and a reply that is not JSON makes JSONObject throw.
     */
    private fun BufferedReader.ask(out: PrintWriter, line: String): JSONObject {
        out.println(line)
        return JSONObject(readLine())
    }

    @Test
    fun muteAndGainAreAppliedAndReported() {
        Socket("127.0.0.1", 4748).use { s ->
            val out = PrintWriter(s.getOutputStream(), true)
            val input = s.getInputStream().bufferedReader()
            assertEquals("ok", input.ask(out, """{"cmd":"set_mute","muted":true}""").getString("status"))
            assertEquals("ok", input.ask(out, """{"cmd":"set_audio_gain","gain":1.5}""").getString("status"))
            val info = input.ask(out, """{"cmd":"get_device_info"}""")
            assertTrue(info.getBoolean("is_muted"))
            assertEquals(1.5, info.getDouble("audio_gain"), 1e-6)
            // Two entries, for cameras "0" and "1" registered by Devices.install.
            assertEquals(2, info.getJSONArray("cameras").length())
        }
        // Checked after the socket closes: the mute reached the process-wide flag, which
        // ServiceRule resets afterwards.
        assertTrue(CameraStreamService.isMutedGlobal.value)
    }

    @Test
    fun badLinesAnswerErrorsAndTheConnectionGoesOn() {
        Socket("127.0.0.1", 4748).use { s ->
            val out = PrintWriter(s.getOutputStream(), true)
            val input = s.getInputStream().bufferedReader()
            // A non-JSON line, an unknown command, a command without its value and an object
            // without cmd. Each bad line is the assertion message.
            for (bad in listOf("not json", """{"cmd":"fly"}""", """{"cmd":"set_torch"}""", """{"zoom":2}""")) {
                val reply = input.ask(out, bad)
                assertEquals(bad, "error", reply.getString("status"))
                assertTrue(bad, reply.getString("message").isNotEmpty())
            }
            assertEquals("ok", input.ask(out, """{"cmd":"set_zoom","zoom":2.0}""").getString("status"))
            // Zoom set on the same socket after four errors, so the errors left the connection
            // open.
            assertEquals(2.0f, services.service.cameraSession.currentZoom)
        }
    }
}
