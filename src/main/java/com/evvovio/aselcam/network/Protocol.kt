package com.evvovio.aselcam.network

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Media packet framing for the stream on port 4747.
 *
 * Layout, big-endian: type (1 byte), flags (1 byte), timestampUs (8 bytes), payload length (4 bytes), payload.
 * Types: 1 H.264 frame, 2 HEVC frame, 3 PCM audio (16-bit LE mono 24 kHz), 4 codec config.
 * Flag 1 marks a keyframe or a codec config.
 */
object Protocol {
    const val HEADER_SIZE = 14

    fun createPacket(type: Byte, flags: Byte, timestampUs: Long, payload: ByteArray): ByteArray {
        return ByteBuffer.allocate(HEADER_SIZE + payload.size)
            .order(ByteOrder.BIG_ENDIAN)
            .put(type)
            .put(flags)
            .putLong(timestampUs)
            .putInt(payload.size)
            .put(payload)
            .array()
    }
}
