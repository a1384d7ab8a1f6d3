package com.evvovio.aselcam.network

import android.util.Log

import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

import kotlin.concurrent.thread

/**
 * Multi-client TCP fan-out server for encoded stream packets.
 */
class StreamServer(private val port: Int = 4747) {

    private val TAG = "AselCam_StreamServer"
    private val isRunning = AtomicBoolean(false)
    @Volatile
    private var serverSocket: ServerSocket? = null
    
    // Fan-out client management
    private val clients = CopyOnWriteArrayList<ClientHandler>()
    val clientCount = AtomicInteger(0)

    // Metrics
    val currentFps = AtomicInteger(0)
    val currentBitrateBps = AtomicLong(0L)
    private var lastStatsTime = System.currentTimeMillis()
    private var framesSentCount = 0
    private var bytesSentCount = 0L

    // Listener fired when a new client connects
    var onClientConnected: (() -> Unit)? = null

    // Listener fired when a client's queue overflowed and a fresh keyframe is needed
    var onNeedKeyFrame: (() -> Unit)? = null

    // Latest codec config packet (SPS/PPS) for new client initialization
    @Volatile
    private var latestConfigPacket: ByteArray? = null

    // Latest keyframe packet (for new client join)
    @Volatile
    private var latestKeyframePacket: ByteArray? = null

    fun start() {
        if (isRunning.getAndSet(true)) return

        thread(name = "AselCam-StreamServer-Acceptor") {
            var listening: ServerSocket? = null
            try {
                listening = ServerSocket(port).apply {
                    reuseAddress = true
                }
                serverSocket = listening
                Log.i(TAG, "Stream server listening on port $port")

                while (isRunning.get()) {
                    val socket = serverSocket?.accept() ?: break
                    socket.tcpNoDelay = true
                    socket.sendBufferSize = 128 * 1024

                    Log.i(TAG, "New client connected from ${socket.remoteSocketAddress}")
                    val handler = ClientHandler(socket)

                    // Send the active codec headers + keyframe first so new connections
                    // can initialize their decoders right away
                    latestConfigPacket?.let { handler.enqueuePacket(it, true) }
                    latestKeyframePacket?.let { handler.enqueuePacket(it, true) }

                    clients.add(handler)
                    clientCount.incrementAndGet()
                    handler.start()
                    
                    try {
                        onClientConnected?.invoke()
                    } catch (e: Exception) {
                        Log.w(TAG, "onClientConnected callback error: ${e.message}")
                    }
                }
            } catch (e: Exception) {
                if (isRunning.get()) {
                    Log.e(TAG, "Server socket error: ${e.message}")
                }
            } finally {
                // Unless stop() or a newer start() has taken the socket over, a failed bind, a
                // failed accept loop or a stop() that came before the socket was stored closes it
                // here and lets a later start() listen again.
                if (serverSocket === listening) {
                    try { listening?.close() } catch (_: Exception) {}
                    serverSocket = null
                    isRunning.set(false)
                }
            }
        }
    }

    fun stop() {
        isRunning.set(false)
        try { serverSocket?.close() } catch (e: Exception) { e.printStackTrace() }
        serverSocket = null
        
        // Disconnect all clients
        for (c in clients) {
            c.close()
        }
        clients.clear()
        clientCount.set(0)
        currentFps.set(0)
        currentBitrateBps.set(0)
        Log.i(TAG, "Stream server stopped")
    }

    /**
     * Pushes a video frame packet to all connected clients.
     */
    fun sendVideoFrame(packet: ByteArray, isKeyframe: Boolean) {
        if (isKeyframe) {
            latestKeyframePacket = packet
        }

        synchronized(this) {
            framesSentCount++
            bytesSentCount += packet.size

            val now = System.currentTimeMillis()
            val diff = now - lastStatsTime
            if (diff >= 1000) {
                currentFps.set((framesSentCount * 1000L / diff).toInt())
                currentBitrateBps.set(bytesSentCount * 8000 / diff)
                framesSentCount = 0
                bytesSentCount = 0L
                lastStatsTime = now
            }
        }

        if (clients.isEmpty()) return

        broadcastPacket(packet, isKeyframe)
    }

    /**
     * Enqueues a packet on every client and drops the clients that no longer accept packets.
     */
    private fun broadcastPacket(packet: ByteArray, isKeyframe: Boolean) {
        val disconnectedClients = mutableListOf<ClientHandler>()
        for (client in clients) {
            if (!client.enqueuePacket(packet, isKeyframe)) {
                disconnectedClients.add(client)
            }
        }

        // Clean up any failed/closed clients
        if (disconnectedClients.isNotEmpty()) {
            for (c in disconnectedClients) {
                c.close()
                clients.remove(c)
                clientCount.set(clients.size)
            }
        }
    }

    /**
     * Updates and broadcasts the SPS/PPS codec config packet to all clients.
     */
    fun setCodecConfig(configPacket: ByteArray) {
        latestConfigPacket = configPacket
        latestKeyframePacket = null // Reset keyframe on codec reset

        // Flush all active client buffers
        clearQueues()

        // Broadcast the config packet immediately to all existing clients
        broadcastPacket(configPacket, true)
    }

    /**
     * Wipes all queued pending packets on all clients.
     */
    fun clearQueues() {
        for (c in clients) {
            c.clearPending()
        }
    }

    /**
     * Broadcasts an audio packet to all connected clients.
     */
    fun sendAudioPacket(packet: ByteArray) {
        if (clients.isEmpty()) return
        broadcastPacket(packet, false) // Audio is never treated as a keyframe
    }

    /**
     * Manages individual client connections, running a background writer thread
     * to write queued packets into the socket output stream.
     */
    inner class ClientHandler(private val socket: Socket) {
        private val outputQueue = LinkedBlockingQueue<ByteArray>(16)
        private val isClientRunning = AtomicBoolean(true)
        private var workerThread: Thread? = null

        fun start() {
            workerThread = thread(name = "AselCam-Client-${socket.port}") {
                try {
                    val out = socket.getOutputStream()
                    while (isClientRunning.get() && isRunning.get()) {
                        val packet = outputQueue.take() // Blocks until packet available
                        out.write(packet)
                        if (outputQueue.isEmpty()) {
                            out.flush()
                        }
                    }
                } catch (e: Exception) {
                    Log.d(TAG, "Client disconnected: ${socket.remoteSocketAddress} (${e.message})")
                } finally {
                    close()
                    clients.remove(this@ClientHandler)
                    clientCount.set(clients.size)
                }
            }
        }

        @Synchronized
        fun enqueuePacket(packet: ByteArray, isKeyframe: Boolean): Boolean {
            if (!isClientRunning.get()) return false

            if (isKeyframe) {
                // Keyframes are never dropped. A backlog of older packets is cleared, keeping
                // the cached codec config packet first in the queue.
                if (outputQueue.size > 3) {
                    outputQueue.clear()
                    latestConfigPacket?.let { if (it !== packet) outputQueue.offer(it) }
                }
                outputQueue.offer(packet)
                return true
            } else {
                // Delta packets are only dropped when the 16-slot queue is full.
                if (outputQueue.remainingCapacity() == 0) {
                    outputQueue.clear()
                    // Re-prepend the cached codec config packet so the parameter set is never starved
                    latestConfigPacket?.let { outputQueue.offer(it) }
                    // Ask for a fresh keyframe, since the dropped deltas cannot be decoded
                    try {
                        onNeedKeyFrame?.invoke()
                    } catch (e: Exception) {
                        // Ignore callback exceptions
                    }
                    return true
                }
                outputQueue.offer(packet)
            }
            return isClientRunning.get()
        }

        @Synchronized
        fun clearPending() {
            outputQueue.clear()
        }

        fun close() {
            if (isClientRunning.getAndSet(false)) {
                try { socket.close() } catch (e: Exception) { }
                outputQueue.clear()
                workerThread?.interrupt()
            }
        }
    }
}
