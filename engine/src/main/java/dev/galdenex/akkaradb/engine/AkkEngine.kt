package dev.galdenex.akkaradb.engine

import dev.galdenex.akkaradb.core.buffer.ByteBufferL
import java.io.Closeable
import java.nio.ByteBuffer

/**
 * JNI binding to the native storage engine.
 *
 * ## Lifecycle
 * Always use [AkkEngine.open] to create an instance and [AkkEngine.close] (or the [use] block)
 * to release resources.  The engine is NOT automatically closed when garbage-collected.
 *
 * ## Buffer type
 * Keys and values are passed as [ByteBufferL] and handed to the native side as direct
 * [ByteBuffer]s.
 */
class AkkEngine private constructor(
    private var handle: Long,
) : Closeable {
    companion object {
        init {
            // Loading the native library in the companion initializer means it runs before any
            // external function in this class can be called.
            NativeLibrary.load()
        }

        @JvmStatic
        fun open(path: String): AkkEngine = open(AkkaraOptions(dataDir = path))

        @JvmStatic
        fun open(
            path: String,
            mode: StartupMode,
        ): AkkEngine = open(AkkaraOptions(dataDir = path, mode = mode))

        @JvmStatic
        fun open(options: AkkaraOptions): AkkEngine {
            // Validation runs before nativeOpen, so a bad option fails with
            // IllegalArgumentException and no native engine is created.
            validateOptions(options)
            val o = options.overrides
            // Unset overrides are passed to native code as -1.
            return AkkEngine(
                nativeOpen(
                    options.dataDir,
                    options.mode.ordinal,
                    o.memtableThresholdPerShard ?: -1L,
                    o.versionLogEnabled.toNativeOverride(),
                    o.sstCodec?.ordinal ?: -1, o.blobCodec?.ordinal ?: -1, o.blobThresholdBytes ?: -1L, o.sstPromoteReads.toNativeOverride(), o.sstBloomBitsPerKey ?: -1L, o.maxL0SstFiles ?: -1L,
                ),
            )
        }

        private fun validateOptions(options: AkkaraOptions) {
            // A blank dataDir is allowed only in ULTRA_FAST mode; every other mode needs a real
            // directory.
            require(options.dataDir.isNotBlank() || options.mode == StartupMode.ULTRA_FAST) {
                "dataDir must not be blank unless mode is ULTRA_FAST"
            }
            val o = options.overrides
            // Negative values are rejected here because -1 is the marker for "unset" sent to
            // native code; a caller's -1 would otherwise read as no override.
            require(o.memtableThresholdPerShard == null || o.memtableThresholdPerShard >= 0L) {
                "memtableThresholdPerShard must be >= 0"
            }
            require(o.blobThresholdBytes == null || o.blobThresholdBytes >= 0L) {
                "blobThresholdBytes must be >= 0"
            }
            require(o.sstBloomBitsPerKey == null || o.sstBloomBitsPerKey >= 0L) {
                "sstBloomBitsPerKey must be >= 0"
            }
            require(o.maxL0SstFiles == null || o.maxL0SstFiles >= 0L) {
                "maxL0SstFiles must be >= 0"
            }
        }

        /**
         * Nullable flags become a three-state int: null is -1 (unset), false is 0, true is 1.
         */
        private fun Boolean?.toNativeOverride(): Int =
            when (this) {
                null -> -1
                false -> 0
                true -> 1
            }

        // ---- External JNI functions ----

        @JvmStatic
        private external fun nativeOpen(
            path: String,
            mode: Int,
            memtableThresholdPerShard: Long,
            versionLogEnabled: Int,
            sstCodec: Int,
            blobCodec: Int,
            blobThresholdBytes: Long,
            sstPromoteReads: Int,
            sstBloomBitsPerKey: Long,
            maxL0SstFiles: Long,
        ): Long
    }

    // ---- Public API ----

    /**
     * Inserts or replaces a key-value pair.
     */
    fun put(key: ByteBufferL, value: ByteBufferL) {
        ensureOpen()
        nativePut(handle, key.asDirectByteBuffer(), value.asDirectByteBuffer())
    }

    /**
     * Returns the value for [key], or `null` if not found.
     */
    fun get(key: ByteBufferL): ByteBufferL? {
        ensureOpen()
        // A null from native code means the key is absent; a found value is wrapped without
        // further checks.
        return nativeGet(handle, key.asDirectByteBuffer())?.let { ByteBufferL.wrap(it) }
    }

    /**
     * Removes the key from the engine.
     */
    fun remove(key: ByteBufferL) {
        ensureOpen()
        nativeRemove(handle, key.asDirectByteBuffer())
    }

    /**
     * Returns `true` if a live value exists for [key].
     */
    fun exists(key: ByteBufferL): Boolean {
        ensureOpen()
        return nativeExists(handle, key.asDirectByteBuffer())
    }

    /**
     * Counts live rows within the given key range.
     */
    fun count(
        startKey: ByteBufferL = ByteBufferL.EMPTY,
        endKey: ByteBufferL = ByteBufferL.EMPTY,
    ): Long {
        ensureOpen()
        return nativeCount(
            handle,
            startKey.asDirectByteBuffer(),
            endKey.asDirectByteBuffer(),
        )
    }

    /**
     * Range scan.  The returned [NativeScanCursor] must be closed by the caller
     * to release the native scan handle.
     *
     * @param startKey Start key; an empty buffer means an unbounded start.
     * @param endKey   End key; an empty buffer means an unbounded end.
     */
    fun scanCursor(
        startKey: ByteBufferL = ByteBufferL.EMPTY,
        endKey: ByteBufferL = ByteBufferL.EMPTY,
    ): NativeScanCursor {
        ensureOpen()
        // The cursor owns the native scan handle from here; if the caller never closes it, that
        // handle is released only when the cursor is collected.
        return NativeScanCursor(
            nativeOpenScan(
                handle,
                startKey.asDirectByteBuffer(),
                endKey.asDirectByteBuffer(),
            ),
        )
    }

    /**
     * Range scan as a lazy [Sequence] over a new [NativeScanCursor].
     */
    fun scan(
        startKey: ByteBufferL = ByteBufferL.EMPTY,
        endKey: ByteBufferL = ByteBufferL.EMPTY,
    ): Sequence<RowView> = scanCursor(startKey, endKey).asSequence()

    /**
     * Same contract as scanCursor, with the query and schema bytes also passed to the native side;
     * the caller must close the cursor.
     */
    fun scanQueryCursor(
        startKey: ByteBufferL = ByteBufferL.EMPTY,
        endKey: ByteBufferL = ByteBufferL.EMPTY,
        queryBytes: ByteBufferL,
        schemaBytes: ByteBufferL,
    ): NativeScanCursor {
        ensureOpen()
        return NativeScanCursor(
            nativeOpenQueryScan(
                handle,
                startKey.asDirectByteBuffer(),
                endKey.asDirectByteBuffer(),
                queryBytes.asDirectByteBuffer(),
                schemaBytes.asDirectByteBuffer(),
            ),
        )
    }

    /**
     * The sequence reads from a cursor that it opens itself, so it has the same close requirement
     * as the cursor.
     */
    fun scanQuery(
        startKey: ByteBufferL = ByteBufferL.EMPTY,
        endKey: ByteBufferL = ByteBufferL.EMPTY,
        queryBytes: ByteBufferL,
        schemaBytes: ByteBufferL,
    ): Sequence<RowView> = scanQueryCursor(startKey, endKey, queryBytes, schemaBytes).asSequence()

    /**
     * Rolls back the engine to [targetSeq].
     */
    fun rollbackTo(targetSeq: Long) {
        // Every public operation checks ensureOpen first, so a closed engine fails with
        // IllegalStateException rather than passing a zero handle to native code.
        ensureOpen()
        nativeRollbackTo(handle, targetSeq)
    }

    override fun close() {
        // Reading the handle once into a local keeps the check and the native call on the same
        // value.
        val h = handle
        if (h != 0L) {
            handle = 0L
            // The handle is zeroed before the native call, so a second close, or a close after the
            // native call throws, never passes the same handle to nativeClose twice.
            nativeClose(h)
        }
    }

    // ---- Internal ----

    internal fun ensureOpen() = check(handle != 0L) { "AkkEngine is closed" }

    // ---- External JNI functions ----

    @Suppress("FunctionName")
    private external fun nativePut(
        handle: Long,
        key: ByteBuffer,
        value: ByteBuffer,
    )

    @Suppress("FunctionName")
    private external fun nativeGet(
        handle: Long,
        key: ByteBuffer,
    ): ByteBuffer?

    @Suppress("FunctionName")
    private external fun nativeRemove(
        handle: Long,
        key: ByteBuffer,
    )

    @Suppress("FunctionName")
    private external fun nativeExists(
        handle: Long,
        key: ByteBuffer,
    ): Boolean

    @Suppress("FunctionName")
    private external fun nativeCount(
        handle: Long,
        startKey: ByteBuffer,
        endKey: ByteBuffer,
    ): Long

    @Suppress("FunctionName")
    private external fun nativeOpenScan(
        handle: Long,
        startKey: ByteBuffer,
        endKey: ByteBuffer,
    ): Long

    @Suppress("FunctionName")
    private external fun nativeOpenQueryScan(
        handle: Long,
        startKey: ByteBuffer,
        endKey: ByteBuffer,
        queryBytes: ByteBuffer,
        schemaBytes: ByteBuffer,
    ): Long

    @Suppress("FunctionName")
    private external fun nativeRollbackTo(
        handle: Long,
        targetSeq: Long,
    )

    @Suppress("FunctionName")
    private external fun nativeClose(handle: Long)
}
