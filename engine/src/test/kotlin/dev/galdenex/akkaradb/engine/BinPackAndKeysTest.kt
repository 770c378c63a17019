/*
 * Checks that BinPack round-trips every supported type, that index-field encodings of signed
 * numbers compare as unsigned bytes in numeric order, and how nextPrefix carries past 0xFF bytes.
 */
package dev.galdenex.akkaradb.engine

import dev.galdenex.akkaradb.core.binpack.BinPack
import dev.galdenex.akkaradb.core.buffer.ByteBufferL
import java.util.UUID
import kotlin.reflect.KClass
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BinPackAndKeysTest {
    data class Inner(val label: String, val weight: Double?)

    data class AllTypes(
        val flag: Boolean, val b: Byte, val s: Short, val i: Int, val l: Long, val f: Float, val d: Double, val c: Char,
        val text: String, val id: UUID, val role: Role, val missing: String?, val present: Int?,
        val list: List<Inner>, val map: Map<String, List<Long>>, val nested: Inner, val none: Inner?,
    )

    @Test
    fun `BinPack round trip keeps every supported field type`() {
        /**
         * NaN and -0.0 come back bit for bit because BinPack writes floats with toRawBits; the
         * Cyrillic char and the non-ASCII string take more UTF-8 bytes than characters, so lengths
         * must count bytes.
         */
        val value = AllTypes(
            true, -7, -300, Int.MIN_VALUE, Long.MAX_VALUE, -1.5f, Double.NaN, 'ж', "héllo ☃", UUID.randomUUID(), Role.ADMIN,
            null, 42, listOf(Inner("a", 1.0), Inner("b", null)), mapOf("x" to listOf(1L, -2L), "y" to emptyList()),
            Inner("n", -0.0), null,
        )
        val buffer = BinPack.encodeBuffer(value, AllTypes::class)
        assertEquals(value, BinPack.decode(buffer, AllTypes::class))
        assertEquals(value.text, BinPack.decode(BinPack.encodeBuffer(value.text, String::class), String::class))
    }

    /**
     * Requires each value's encoding to sort strictly below the next one's, so lists must be given
     * in ascending order with distinct encodings.
     */
    private fun <F : Any> ordered(values: List<F>, kClass: KClass<F>) {
        val encoded = values.map { JNIPackedTable.encodeIndexFieldBuffer(it, kClass).toByteArray() }
        for (k in 1 until encoded.size) {
            assertTrue(java.util.Arrays.compareUnsigned(encoded[k - 1], encoded[k]) < 0, "${values[k - 1]} < ${values[k]}")
        }
    }

    @Test
    fun `index field bytes sort like the numbers across negative and positive`() {
        // Plain little-endian BinPack bytes would not pass: -1 is all 0xFF bytes and so would sort
        // above 0.
        ordered(listOf<Byte>(-128, -1, 0, 1, 127), Byte::class)
        ordered(listOf<Short>(-32768, -2, 0, 5, 32767), Short::class)
        ordered(listOf(Int.MIN_VALUE, -256, -1, 0, 1, 255, Int.MAX_VALUE), Int::class)
        ordered(listOf(Long.MIN_VALUE, -1L, 0L, 1L shl 40, Long.MAX_VALUE), Long::class)
        // -0.0 must encode strictly below 0.0, so the two zeros get distinct bytes.
        ordered(listOf(Float.NEGATIVE_INFINITY, -2.5f, -0.0f, 0.0f, 1e-3f, 3f), Float::class)
        ordered(listOf(-1e300, -1.0, -0.0, 0.0, 0.5, Double.POSITIVE_INFINITY), Double::class)
    }

    @Test
    fun `nextPrefix carries over 0xFF and has no bound when every byte is 0xFF`() {
        fun next(vararg b: Int) = JNIPackedTable.nextPrefix(ByteBufferL.wrapDirect(ByteArray(b.size) { b[it].toByte() })).toByteArray()
        assertArrayEquals(byteArrayOf(1, 3), next(1, 2))
        // The trailing 0xFF bytes turn to zero and the carry raises 1 to 2; the length stays
        // three.
        assertArrayEquals(byteArrayOf(2, 0, 0), next(1, 0xFF, 0xFF))
        assertArrayEquals(ByteArray(0), next(0xFF, 0xFF))
    }
}
