/*
 * Filters the entities of a PackedTable against a boolean expression tree and returns the matches
 * as a lazy sequence. Each stored record is skipped if it carries the delete flag or lies outside
 * the table's namespace. Otherwise its value is decoded to an entity through an adapter, and eval
 * walks the tree over that entity, reading columns through a reflected property map. evalEq and
 * evalCmp compare numbers after widening both sides to Long or Double. The list, first and exists
 * helpers all wrap run, and col and the null tests build tree nodes.
 */
package dev.galdenex.akkaradb.engine

import dev.galdenex.akkaradb.common.ByteBufferL
import dev.galdenex.akkaradb.common.binpack.AdapterResolver
import dev.galdenex.akkaradb.common.binpack.TypeAdapter
import kotlin.reflect.KProperty1
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible

/** ---- Query DSL ---- */
class AkkQuery(
    val where: AkkExpr<Boolean>
) {
    override fun toString(): String = "AkkQuery(where=$where)"
}

/** Run the query against this table. */
fun <T : Any> PackedTable<T>.run(q: AkkQuery): Sequence<T> {
    // The adapter and the property map are built once, as soon as run is called rather than when
    // the sequence is iterated. The map is keyed by simple property name, and isAccessible makes
    // private properties readable too.
    @Suppress("UNCHECKED_CAST")
    val adapter: TypeAdapter<T> = AdapterResolver.getAdapterForClass(kClass) as TypeAdapter<T>
    @Suppress("UNCHECKED_CAST")
    val propMap: Map<String, KProperty1<T, Any?>> =
        kClass.memberProperties.onEach { it.isAccessible = true }
            .associateBy { it.name } as Map<String, KProperty1<T, Any?>>

    // Nothing is scanned until the sequence is consumed, and each new iteration starts a fresh
    // scan of db.iterator(). firstOrNull and exists stop scanning after the first yield.
    return sequence {
        // AkkaraDB#iterator() is expected to yield records; we'll filter by ns prefix.
        val iter = db.iterator()

        iter.forEach { rec ->
            // record-level delete check
            if ((rec.flags.toInt() and 0x01) != 0) return@forEach

            // namespace filter (prefix match)
            if (!startsWithNamespace(rec.key, nsBuf)) return@forEach

            // decode to T and evaluate predicate
            val value = adapter.read(rec.value.duplicate().position(0))
            // The where tree must evaluate to a non-null Boolean. A tree whose root is a bare
            // nullable column that reads null makes this cast throw and ends the scan.
            val pass = eval(propMap, this@run, q.where, value) as Boolean
            if (pass) yield(value)
        }
    }
}

/* ============================================================
 * Convenience terminals
 * ============================================================ */

/** Run and collect into a list. */
fun <T : Any> PackedTable<T>.runToList(q: AkkQuery): List<T> =
    run(q).toList()

/** Run and take the first match, or null. */
fun <T : Any> PackedTable<T>.firstOrNull(q: AkkQuery): T? =
    run(q).firstOrNull()

/** Exists check (short-circuit on first match). */
fun <T : Any> PackedTable<T>.exists(q: AkkQuery): Boolean =
    run(q).any()

/** Column reference (typed-agnostic at this layer). */
fun <T> col(name: String, table: String? = null): AkkCol<T> = AkkCol(table, name)

/** Boolean tests */
@Suppress("UNCHECKED_CAST")
fun <T> isNull(e: AkkExpr<T>): AkkExpr<Boolean> = AkkUn(AkkOp.IS_NULL, e) as AkkExpr<Boolean>
@Suppress("UNCHECKED_CAST")
fun <T> isNotNull(e: AkkExpr<T>): AkkExpr<Boolean> = AkkUn(AkkOp.IS_NOT_NULL, e) as AkkExpr<Boolean>

/* ============================================================
 * Helpers (internal)
 * ============================================================ */

/**
 * Does [key] start with the given namespace bytes?
 * We treat the first [ns.remaining] bytes as namespace prefix.
 */
private fun startsWithNamespace(key: ByteBufferL, ns: ByteBufferL): Boolean {
    // Both buffers are duplicated and rewound, so the caller's positions stay unchanged. A 3-byte
    // namespace against a 2-byte key returns false at once.
    val k = key.duplicate().position(0)
    val n = ns.duplicate().position(0)
    if (k.remaining < n.remaining) return false
    for (i in 0 until n.remaining) {
        if (k.i8 != n.i8) return false
    }
    return true
}

/** Evaluate expression tree against an in-memory entity instance. */
private fun <T : Any> eval(
    props: Map<String, KProperty1<T, Any?>>,
    table: PackedTable<T>,
    e: AkkExpr<*>,
    entity: T
): Any? {
    // An AkkCol name is looked up as one whole property name, and an unknown name raises an error
    // that names the entity class. Any node type not listed here, including AkkCapture, reaches
    // the final error branch.
    return when (e) {
        is AkkLit -> e.value
        is AkkCol -> {
            val prop = props[e.name] ?: error("No property '${e.name}' in ${table.kClass.simpleName}")
            prop.get(entity)
        }
        is AkkUn -> {
            val x = eval(props, table, e.x, entity)
            when (e.op) {
                // A null operand counts as false, so NOT over a null value yields true.
                AkkOp.NOT -> !((x as Boolean?) ?: false)
                AkkOp.IS_NULL -> x == null
                AkkOp.IS_NOT_NULL -> x != null
                else -> error("Unsupported unary op: ${e.op}")
            }
        }

        is AkkBin -> {
            // The lazy delegates defer evaluating the operands until a comparison branch reads
            // them, and each side is evaluated at most once.
            val l by lazy { eval(props, table, e.lhs, entity) }
            val r by lazy { eval(props, table, e.rhs, entity) }
            when (e.op) {
                AkkOp.EQ -> evalEq(l, r)
                AkkOp.NEQ -> !evalEq(l, r)
                AkkOp.GT -> evalCmp(l, r) > 0
                AkkOp.GE -> evalCmp(l, r) >= 0
                AkkOp.LT -> evalCmp(l, r) < 0
                AkkOp.LE -> evalCmp(l, r) <= 0
                // AND/OR evaluate each side here with && and || and never read l or r, so they
                // short-circuit; a null operand counts as false.
                AkkOp.AND -> ((eval(props, table, e.lhs, entity) as Boolean?) ?: false) && ((eval(
                    props,
                    table,
                    e.rhs,
                    entity
                ) as Boolean?) ?: false)

                AkkOp.OR -> ((eval(props, table, e.lhs, entity) as Boolean?) ?: false) || ((eval(
                    props,
                    table,
                    e.rhs,
                    entity
                ) as Boolean?) ?: false)

                else -> error("Unsupported binary op: ${e.op}")
            }
        }

        else -> error("Unknown expr node: ${e::class.simpleName}")
    }
}

private fun evalEq(l: Any?, r: Any?): Boolean {
    // Two nulls are equal, while null against any value is unequal, so NEQ returns true.
    if (l == null || r == null) return l == r
    if (l is Number && r is Number) {
        // If either side is a Float or a Double, both sides are compared as Double, otherwise as
        // Long. For example, 3 and 3L are equal, and 2 against 2.5 compares 2.0 with 2.5, which is
        // false.
        val (ld, rd) = if (l is Float || l is Double || r is Float || r is Double) {
            l.toDouble() to r.toDouble()
        } else {
            l.toLong() to r.toLong()
        }
        return ld == rd
    }
    return l == r
}

private fun evalCmp(l: Any?, r: Any?): Int {
    // A null on either side throws, so an ordering test on a null column fails the whole query
    // instead of skipping that record.
    if (l == null || r == null) throw IllegalArgumentException("Comparison on null: $l vs $r")
    if (l is Number && r is Number) {
        val (ld, rd) = if (l is Float || l is Double || r is Float || r is Double) {
            l.toDouble() to r.toDouble()
        } else {
            l.toLong() to r.toLong()
        }
        // Both sides were widened in the same branch, so the cast of rd always matches the runtime
        // type of ld.
        return when (ld) {
            is Long -> ld.compareTo(rd as Long)
            is Double -> ld.compareTo(rd as Double)
            else -> error("Unreachable")
        }
    }
    // Non-numeric values compare only when both sides have exactly the same runtime class, such as
    // two Strings. Mixed classes fall through to the throw below.
    if (l is Comparable<*> && r.javaClass == l.javaClass) {
        @Suppress("UNCHECKED_CAST")
        return (l as Comparable<Any>).compareTo(r)
    }
    throw IllegalStateException("Unsupported compare: ${l::class.simpleName} vs ${r::class.simpleName}")
}
