/*
 * Tests the raw key-value engine through AkkEngine and AkkaraDB: option checks, point reads and
 * writes, ranged counts and scans, query scans over BinPack rows, rollback and reopening. Keys and
 * values are UTF-8 strings, and each test works in its own temporary directory.
 */
package dev.galdenex.akkaradb.engine

import dev.galdenex.akkaradb.core.binpack.BinPack
import dev.galdenex.akkaradb.core.buffer.ByteBufferL
import dev.galdenex.akkaradb.core.query.AkkBin
import dev.galdenex.akkaradb.core.query.AkkCol
import dev.galdenex.akkaradb.core.query.AkkLit
import dev.galdenex.akkaradb.core.query.AkkOp
import dev.galdenex.akkaradb.core.query.AkkQuery
import dev.galdenex.akkaradb.core.query.AstSerializer
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class AkkEngineTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Wraps a string's UTF-8 bytes in a direct buffer at position zero, so all of them are
     * remaining.
     */
    private fun b(s: String) = ByteBufferL.wrapDirect(s.toByteArray())
    private fun ByteBufferL.text() = String(toByteArray())
    private fun path() = dir.resolve("db").toString()

    @Test
    fun `open validates options before any native call`() {
        // A blank path is rejected, yet an empty one is accepted further down with ULTRA_FAST,
        // which needs no data directory.
        assertThrows(IllegalArgumentException::class.java) { AkkEngine.open(" ") }
        assertThrows(IllegalArgumentException::class.java) {
            AkkaraDB.open(AkkaraOptions(path(), overrides = AkkaraOptions.Overrides(maxL0SstFiles = -1)))
        }
        AkkEngine.open("", StartupMode.ULTRA_FAST).use { it.put(b("k"), b("v")); assertEquals("v", it.get(b("k"))!!.text()) }
        AkkaraDB.open(AkkaraOptions(path(), overrides = AkkaraOptions.Overrides(sstCodec = Codec.ZSTD))).close()
    }

    @Test
    fun `put get remove exists and count with open bounds`() {
        AkkEngine.open(path()).use { e ->
            listOf("a", "b", "c", "d").forEach { e.put(b(it), b("v$it")) }
            assertEquals("vb", e.get(b("b"))!!.text())
            assertNull(e.get(b("zz")))
            e.remove(b("b"))
            assertFalse(e.exists(b("b")))
            assertTrue(e.exists(b("c")))
            assertEquals(3, e.count())
            // After b is removed the keys are a, c and d; the range from b to d counts only c, so
            // the end key is not included.
            assertEquals(1, e.count(b("b"), b("d")))
            assertEquals(2, e.count(startKey = b("c")))
        }
    }

    @Test
    fun `scan cursors read a range in byte order and a closed cursor throws`() {
        AkkEngine.open(path()).use { e ->
            listOf("c", "a", "\u00ff", "b").forEach { e.put(b(it), b(it.uppercase())) }
            // Keys sort by unsigned bytes: the UTF-8 form of U+00FF begins with 0xC3, above any
            // ASCII letter, so it falls past the end key d.
            assertEquals(listOf("a", "b", "c"), e.scan(endKey = b("d")).map { it.key.text() }.toList())
            val cursor = e.scanCursor(b("b"))
            assertEquals(RowView(b("b"), b("B")), cursor.next())
            // Once the cursor's iterator has drained the last two keys, a further next() must
            // throw IllegalStateException.
            assertEquals(listOf("c", "\u00ff"), cursor.iterator().asSequence().map { it.key.text() }.toList())
            assertThrows(IllegalStateException::class.java) { cursor.next() }
            val last = e.scanCursor(b("c"), b("d"))
            assertEquals("c", last.next()!!.key.text())
            assertNull(last.next())
            last.close()
            last.close()
        }
    }

    data class Point(val x: Int, val label: String)

    @Test
    fun `query scans yield the rows whose predicate holds`() {
        AkkEngine.open(path()).use { e ->
            (1..5).forEach { e.put(b("p$it"), BinPack.encodeBuffer(Point(it, "n$it"), Point::class)) }
            // Keys p1 to p5 hold Points with x from 1 to 5; x >= 3 keeps p3 to p5, and the end key
            // p5 leaves p5 out, giving 3 and 4.
            val query = AkkQuery(AkkBin(AkkOp.GE, AkkCol<Int>(null, "x"), AkkLit(3)))
            val rows = e.scanQuery(
                endKey = b("p5"),
                queryBytes = ByteBufferL.wrapDirect(AstSerializer.serialize(query)),
                schemaBytes = ByteBufferL.wrapDirect(SchemaSerializer.serialize(Point::class)),
            )
            assertEquals(listOf(3, 4), rows.map { BinPack.decode(it.value, Point::class).x }.toList())
        }
    }

    @Test
    fun `rollback undoes later writes and refuses what the log cannot serve`() {
        AkkaraDB.open(path()).use { db ->
            val e = db.engine
            e.put(b("a"), b("1"))  // seq 1
            e.put(b("a"), b("2"))  // seq 2
            e.remove(b("a"))       // seq 3
            e.put(b("b"), b("3"))  // seq 4
            // Rolling back to sequence 1 keeps only the first put: a reads 1 again and b, written
            // at sequence 4, is gone.
            db.rollbackTo(1)
            assertEquals("1", e.get(b("a"))!!.text())
            assertFalse(e.exists(b("b")))
            // Sequences 2 to 4 were undone, so the log cannot return to 2 and rollback must fail.
            assertThrows(IllegalStateException::class.java) { e.rollbackTo(2) }
            e.put(b("c"), b("4"))  // seq 2 again
            // Sequence 0 is before any write, so rolling back to it empties the store.
            e.rollbackTo(0)
            assertEquals(0, e.count())
        }
        val noLog = AkkaraOptions(path(), overrides = AkkaraOptions.Overrides(versionLogEnabled = false))
        AkkEngine.open(noLog).use { e ->
            e.put(b("x"), b("1"))
            val error = assertThrows(IllegalStateException::class.java) { e.rollbackTo(0) }
            assertTrue(error.message!!.contains("version log"))
        }
    }

    @Test
    fun `data written before close is there after open, with its version log`() {
        AkkEngine.open(path()).use { e ->
            e.put(b("k1"), b("one"))
            e.put(b("k2"), b("two"))
            e.remove(b("k1"))
        }
        AkkEngine.open(path(), StartupMode.NORMAL).use { e ->
            assertNull(e.get(b("k1")))
            assertEquals("two", e.get(b("k2"))!!.text())
            // The log survived the reopen: it held sequences 1 to 3, and the state at 1 has only
            // k1, as the next open checks.
            e.rollbackTo(1)
        }
        AkkEngine.open(path()).use { e -> assertEquals(listOf("k1"), e.scan().map { it.key.text() }.toList()) }
        // ULTRA_FAST starts empty whatever path it is given.
        AkkEngine.open("unused", StartupMode.ULTRA_FAST).use { e -> assertEquals(0, e.count()) }
    }

    @Test
    fun `close is idempotent and every later operation throws`() {
        val e = AkkEngine.open(path())
        e.close()
        e.close()
        val calls = listOf<() -> Unit>(
            { e.put(b("k"), b("v")) }, { e.get(b("k")) }, { e.remove(b("k")) }, { e.exists(b("k")) },
            { e.count() }, { e.scanCursor() }, { e.rollbackTo(0) },
        )
        // Each of the seven calls must throw IllegalStateException with this exact message after
        // the double close.
        calls.forEach { call -> assertEquals("AkkEngine is closed", assertThrows(IllegalStateException::class.java) { call() }.message) }
    }
}
