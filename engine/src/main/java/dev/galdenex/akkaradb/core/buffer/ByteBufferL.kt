package dev.galdenex.akkaradb.core.buffer

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Little-endian byte buffer used for keys, values and payloads.
 *
 * Like [ByteBuffer], it has a position and a limit; [remaining] bytes lie between them.
 */
class ByteBufferL private constructor(internal val buf: ByteBuffer) {
    init {
        // order() changes the wrapped buffer itself, so a ByteBuffer passed to wrap also becomes
        // little-endian for its other users.
        buf.order(ByteOrder.LITTLE_ENDIAN)
    }

    val remaining: Int get() = buf.remaining()

    /**
     * The duplicate shares the bytes but has its own position and limit; init restores the
     * little-endian order that duplicate resets.
     */
    fun duplicate(): ByteBufferL = ByteBufferL(buf.duplicate())

    /** Copies the remaining bytes of [src] here, consuming [src]. */
    fun put(src: ByteBufferL): ByteBufferL = apply { buf.put(src.buf) }

    fun put(b: Byte): ByteBufferL = apply { buf.put(b) }

    fun flip(): ByteBufferL = apply { buf.flip() }

    /** A view of [length] bytes starting [offset] bytes after the position. */
    fun sliceAt(offset: Int, length: Int): ByteBufferL {
        // The offset is relative to the current position, not to index 0.
        val start = buf.position() + offset
        return ByteBufferL(buf.duplicate().position(start).limit(start + length).slice())
    }

    /** The remaining bytes, as a copy; the position does not move. */
    fun toByteArray(): ByteArray = ByteArray(remaining).also { buf.duplicate().get(it) }

    /** The remaining bytes as a direct buffer whose capacity is exactly [remaining]. */
    fun asDirectByteBuffer(): ByteBuffer =
        if (buf.isDirect) buf.slice() else ByteBuffer.allocateDirect(remaining).put(buf.duplicate()).flip()

    companion object {
        @JvmField
        val EMPTY: ByteBufferL = ByteBufferL(ByteBuffer.allocateDirect(0))

        @JvmStatic
        fun wrap(buffer: ByteBuffer): ByteBufferL = ByteBufferL(buffer)

        @JvmStatic
        fun wrapDirect(bytes: ByteArray): ByteBufferL =
            ByteBufferL(ByteBuffer.allocateDirect(bytes.size).put(bytes).flip())

        // The buffer is direct and starts at position 0 with limit size; fill it and flip it
        // before reading.
        @JvmStatic
        fun allocate(size: Int): ByteBufferL = ByteBufferL(ByteBuffer.allocateDirect(size))
    }
}
