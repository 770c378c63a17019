/*
 * Holds one scanned key/value pair as buffers and bases equality and hashing on the byte contents
 * that toByteArray returns for each buffer, not on buffer identity.
 */
package dev.galdenex.akkaradb.engine

import dev.galdenex.akkaradb.core.buffer.ByteBufferL

/**
 * Streaming row view.
 *
 * Equality and hashing compare the key and value bytes.
 */
data class RowView(val key: ByteBufferL, val value: ByteBufferL) {
    override fun equals(other: Any?): Boolean {
        return other is RowView
                && java.util.Arrays.equals(key.toByteArray(), other.key.toByteArray())
                && java.util.Arrays.equals(value.toByteArray(), other.value.toByteArray())
    }

    override fun hashCode(): Int {
        var result = java.util.Arrays.hashCode(key.toByteArray())
        // Combining key then value keeps hashCode consistent with equals, which compares the same
        // two arrays.
        result = 31 * result + java.util.Arrays.hashCode(value.toByteArray())
        return result
    }
}
