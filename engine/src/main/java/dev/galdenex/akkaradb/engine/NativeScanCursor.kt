package dev.galdenex.akkaradb.engine

/**
 * Streaming scan cursor backed by the native engine.
 *
 * Threading: NOT thread-safe. Create and consume from a single coroutine or thread.
 */
class NativeScanCursor internal constructor(
    private var handle: Long,
) : AutoCloseable, Iterable<RowView> {
    fun next(): RowView? {
        ensureOpen()
        return nativeNext(handle)
    }

    /** Streams as a lazy `Sequence<RowView>` and closes the cursor once exhausted or on error. */
    fun asSequence(): Sequence<RowView> = sequence {
        // use closes the cursor on normal end and on an exception; a consumer that stops iterating
        // early, or never starts, leaves it to finalize.
        use { c ->
            while (true) {
                // A null row from the native side means the scan is exhausted; the loop ends and
                // use closes the cursor.
                val row = c.next() ?: break
                yield(row)
            }
        }
    }

    /**
     * Iteration consumes and closes the cursor, so a second iterator() call fails with the
     * closed-cursor error.
     */
    override fun iterator(): Iterator<RowView> = asSequence().iterator()

    override fun close() {
        if (handle != 0L) {
            // The handle is cleared before the native release, so a repeated close() does nothing
            // instead of releasing twice.
            val h = handle
            handle = 0L
            nativeClose(h)
        }
    }

    /** Releases the handle of a cursor that is collected without being closed. */
    protected fun finalize() = close()

    private fun ensureOpen() {
        if (handle == 0L) throw IllegalStateException("NativeScanCursor is closed")
    }

    private external fun nativeNext(handle: Long): RowView?

    private external fun nativeClose(handle: Long)
}
