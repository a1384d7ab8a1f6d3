/*
 * Runs a TCP command port. start spawns an acceptor thread that opens the listening socket, and
 * each accepted socket gets its own thread that reads newline-delimited JSON requests, turns each
 * one into a CommandListener call and writes one JSON reply line. Open sockets sit in a
 * copy-on-write list, so stop can close them from another thread while client threads remove
 * themselves. isRunning turns a second start into a no-op and tells the acceptor and client loops
 * when to end.
 */
package com.evvovio.aselcam.network

import android.util.Log

import org.json.JSONObject

import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.concurrent.thread

/**
 * JSON command server: every line a client sends is one JSON object with a "cmd" field, and gets one JSON
 * line back on the same connection, which stays open.
 */
class CommandServer(private val port: Int = 4748, private val listener: CommandListener) {

    private val TAG = "AselCam_CommandServer"
    private val isRunning = AtomicBoolean(false)
    @Volatile
    private var serverSocket: ServerSocket? = null
    private val clients = CopyOnWriteArrayList<Socket>()

    fun start() {
        // getAndSet makes a repeated start a no-op until stop, or the acceptor's finally block,
        // sets the flag back to false.
        if (isRunning.getAndSet(true)) return

        thread(name = "AselCam-CommandServer-Acceptor") {
            var listening: ServerSocket? = null
            try {
                listening = ServerSocket(port).apply {
                    reuseAddress = true
                }
                serverSocket = listening
                Log.i(TAG, "Command server listening on port $port")

                while (isRunning.get()) {
                    // accept blocks. When stop closes the socket it throws, and the catch below
                    // stays silent because isRunning is already false. A null serverSocket ends
                    // the loop.
                    val socket = serverSocket?.accept() ?: break
                    clients.add(socket)
                    // Each client thread is named after the client's remote port.
                    thread(name = "AselCam-Command-${socket.port}") { serveClient(socket) }
                }
            } catch (e: Exception) {
                if (isRunning.get()) {
                    Log.e(TAG, "Command server socket error: ${e.message}")
                }
            } finally {
                // As in StreamServer: unless stop() or a newer start() has taken the socket over, it
                // is closed here and a later start() may listen again.
                if (serverSocket === listening) {
                    try { listening?.close() } catch (_: Exception) {}
                    serverSocket = null
                    isRunning.set(false)
                }
            }
        }
    }

    /**
     * Closing the listening socket unblocks accept. Closing each client socket makes its blocked
     * readLine throw, so every serveClient thread ends and removes itself.
     */
    fun stop() {
        isRunning.set(false)
        try { serverSocket?.close() } catch (e: Exception) {}
        serverSocket = null
        for (c in clients) {
            try { c.close() } catch (e: Exception) {}
        }
        clients.clear()
        Log.i(TAG, "Command server stopped")
    }

    private fun serveClient(socket: Socket) {
        Log.i(TAG, "Command client connected from ${socket.remoteSocketAddress}")
        try {
            val reader = socket.getInputStream().bufferedReader()
            val writer = socket.getOutputStream().bufferedWriter()
            // The loop ends on end of stream (readLine returns null), on stop, or on an
            // IOException when the socket is closed underneath it.
            while (isRunning.get()) {
                val line = reader.readLine() ?: break
                // Blank lines get no reply, so a client that sends one must not wait for an
                // answer.
                if (line.isBlank()) continue
                writer.write(handleCommand(line).toString())
                writer.newLine()
                writer.flush()
            }
        } catch (e: Exception) {
            Log.d(TAG, "Command client disconnected: ${e.message}")
        } finally {
            try { socket.close() } catch (e: Exception) {}
            clients.remove(socket)
        }
    }

    /**
     * Every failure becomes an error reply carrying the exception's message, or its class name
     * when the message is null. This covers bad JSON, a missing or mistyped field and an exception
     * thrown by the listener. For example, {"cmd":"set_torch"} has no "enabled", so getBoolean
     * throws and the client gets status "error".
     */
    private fun handleCommand(line: String): JSONObject {
        return try {
            val json = JSONObject(line)
            // A line without "cmd" throws here and takes the error path. get_device_info returns
            // the listener's object unchanged, with no "status" field added, and an unknown
            // command returns an error without logging.
            when (val cmd = json.getString("cmd")) {
                "set_config" -> listener.onSetConfig(
                    json.getInt("width"), json.getInt("height"), json.getInt("fps"),
                    json.getInt("bitrate"), json.getString("codec")
                )
                "start_stream" -> listener.onStartStream()
                "stop_stream" -> listener.onStopStream()
                "switch_camera" -> listener.onSwitchCamera(json.getString("camera_id"))
                "set_torch" -> listener.onSetTorch(json.getBoolean("enabled"))
                "set_zoom" -> listener.onSetZoom(json.getDouble("zoom").toFloat())
                "set_preview" -> listener.onSetPreviewEnabled(json.getBoolean("enabled"))
                "set_camera_enabled" -> listener.onSetCameraEnabled(json.getBoolean("enabled"))
                "set_audio_gain" -> listener.onSetAudioGain(json.getDouble("gain").toFloat())
                "set_mute" -> listener.onSetMute(json.getBoolean("muted"))
                "set_screen_mirror" -> listener.onSetScreenMirror(json.getBoolean("enabled"))
                "set_blackout" -> listener.onSetBlackout(json.getBoolean("enabled"))
                "get_device_info" -> return listener.onGetDeviceInfo()
                else -> return error("Unknown command: $cmd")
            }
            // Reached by every command whose listener call returns Unit, once the call completes
            // without throwing.
            JSONObject().put("status", "ok")
        } catch (e: Exception) {
            Log.w(TAG, "Command failed: ${e.message}")
            error(e.message ?: e.javaClass.simpleName)
        }
    }

    private fun error(message: String): JSONObject =
        JSONObject().put("status", "error").put("message", message)
}
