package dev.galdenex.akkaradb.core.query

import dev.galdenex.akkaradb.core.binpack.BinPack
import dev.galdenex.akkaradb.core.binpack.BinPack.TAG

/**
 * Writes an [AkkQuery] so that native code can evaluate it without the JVM.
 *
 * All numbers are little-endian; a string is a u32 byte length and UTF-8.
 * ```
 * query := u32 n, n x value (the captures), expr (the where clause)
 * expr  := u8 0 value                    AkkLit
 *        | u8 1 u32 index                AkkCapture
 *        | u8 2 u8 hasTable [string table] string name     AkkCol
 *        | u8 3 u8 op expr expr          AkkBin (op is the AkkOp ordinal)
 *        | u8 4 u8 op expr               AkkUn
 * value := u8 tag, then by tag (tags as in BinPack):
 *   NULL(0): nothing
 *   BOOL..ENUM (1..11): the BinPack bytes of the value
 *   LIST(13): u32 n, n x value      (any Iterable)
 *   MAP(14): u32 n, n x (value value)
 *   STRUCT(15): u32 n, n x value     (a data class's properties in constructor order)
 * ```
 */
object AstSerializer {
    /**
     * Captures are written before the expression, and AkkCapture carries only an index into them.
     */
    fun serialize(query: AkkQuery): ByteArray = BinPack.Out().apply {
        i32(query.captures.size)
        query.captures.forEach { value(it) }
        expr(query.where)
    }.toByteArray()

    /**
     * Ops are written as one byte by ordinal, which holds while AkkOp has fewer than 256
     * constants.
     */
    private fun BinPack.Out.expr(e: AkkExpr<*>) {
        when (e) {
            is AkkLit<*> -> { u8(0); value(e.value) }
            is AkkCapture<*> -> { u8(1); i32(e.index) }
            is AkkCol<*> -> {
                u8(2)
                u8(if (e.table == null) 0 else 1)
                e.table?.let { str(it) }
                str(e.name)
            }
            is AkkBin<*> -> { u8(3); u8(e.op.ordinal); expr(e.lhs); expr(e.rhs) }
            is AkkUn<*> -> { u8(4); u8(e.op.ordinal); expr(e.x) }
        }
    }

    private fun BinPack.Out.value(v: Any?) {
        when (v) {
            // Iterable is tested before tagOf, so a Set or any other Iterable is written as LIST.
            null -> u8(TAG.NULL)
            is Iterable<*> -> { u8(TAG.LIST); i32(v.count()); v.forEach { value(it) } }
            is Map<*, *> -> { u8(TAG.MAP); i32(v.size); v.forEach { (k, e) -> value(k); value(e) } }
            else -> when (val tag = BinPack.tagOf(v::class)) {
                // Unlike BinPack struct bytes, each field here carries its own tag, so it can be
                // read without the declared types.
                TAG.STRUCT -> BinPack.layout(v::class).fields.let { f ->
                    u8(tag); i32(f.size); f.forEach { (prop, _) -> value(prop.get(v)) }
                }
                else -> { u8(tag); scalar(v, tag) }
            }
        }
    }
}
