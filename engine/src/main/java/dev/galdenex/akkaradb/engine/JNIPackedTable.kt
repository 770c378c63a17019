/*
 * Stores entities of one class in the native key-value engine under an 8-byte hashed table prefix
 * followed by the BinPack-encoded primary key, and keeps optional secondary indexes under their
 * own hashed prefixes. Writes go through put and remove, which first read the stored entity so
 * each registered index can drop the entry built from the old field value before new entries and
 * the record are written. Reads fetch one key, scan the table-prefix range bounded by nextPrefix,
 * or hand a serialized query AST and schema to the engine's scanQuery. AkkaraIndex.find turns a
 * value into a bounded key range, then looks each matching primary key back up in the record
 * space. The companion holds the hashing, key building and order-preserving field encoding that
 * all of these share.
 */
package dev.galdenex.akkaradb.engine

import dev.galdenex.akkaradb.core.binpack.BinPack
import dev.galdenex.akkaradb.core.buffer.ByteBufferL
import dev.galdenex.akkaradb.core.query.AkkBin
import dev.galdenex.akkaradb.core.query.AkkCapture
import dev.galdenex.akkaradb.core.query.AkkCol
import dev.galdenex.akkaradb.core.query.AkkExpr
import dev.galdenex.akkaradb.core.query.AkkLit
import dev.galdenex.akkaradb.core.query.AkkOp
import dev.galdenex.akkaradb.core.query.AkkQuery
import dev.galdenex.akkaradb.core.query.AkkQueryDsl
import dev.galdenex.akkaradb.core.query.AkkUn
import dev.galdenex.akkaradb.core.query.AstSerializer
import kotlin.reflect.KClass
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible

/**
 * Table stored in the native engine (AkkEngine).
 *
 * ## Key layout
 * Records:  [8-byte FNV-1a(tableName) prefix][pkBytes]  — single-table, efficient range scan.
 * Indexes:  [8-byte FNV-1a("tableName:idx:fieldName")][4-byte LE fieldLen][fieldBytes][pkBytes]
 *           Field-first sort enables efficient equality lookups via bounded range scan.
 */
class JNIPackedTable<T : Any, ID : Any> @PublishedApi internal constructor(
    private val tableName: String,
    private val engine: AkkEngine,
    private val entityClass: KClass<T>,
    private val pkClass: KClass<ID>,
    private val pkExtractor: (T) -> ID
) : AutoCloseable {

    /** 8-byte FNV-1a(tableName) — used as the record-key namespace prefix. */
    private val tablePrefix: ByteBufferL = namespacePrefix(tableName)

    /** fieldName → AkkaraIndex */
    @PublishedApi
    internal val indexes: MutableMap<String, AkkaraIndex<*>> = mutableMapOf()

    // ── Index registration ────────────────────────────────────────────────────

    inline fun <reified F : Any> index(
        fieldName: String,
        noinline extractor: (T) -> F
    ): AkkaraIndex<F> {
        // Registering only records the index in the map. Entities already stored get no entries
        // until they are put again, so find on this field sees only entities put after
        // registration. A second call with the same fieldName replaces the earlier index.
        val idx = AkkaraIndex(fieldName, extractor, F::class)
        indexes[fieldName] = idx
        return idx
    }

    /**
     * Returns null when no index is registered under fieldName.
     */
    @Suppress("UNCHECKED_CAST")
    fun <F : Any> indexFor(fieldName: String): AkkaraIndex<F>? = indexes[fieldName] as? AkkaraIndex<F>

    // ── Write ─────────────────────────────────────────────────────────────────

    fun put(entity: T) {
        // The PK is encoded once and reused both for the record key and as the trailing segment of
        // every index key, so index entries point back at records by the same bytes.
        val pkBytes = BinPack.encodeBuffer(pkExtractor(entity), pkClass)
        val key = pkKey(pkBytes)
        // With no indexes the old record is never read, and the put is a single engine write.
        if (indexes.isNotEmpty()) {
            // Remove old index entries for the previous entity (if it existed).
            engine.get(key)?.let { oldRaw ->
                val old = BinPack.decode(oldRaw, entityClass)
                // Old entries are removed using the stored entity's field values because each
                // index key embeds the field bytes. Using the new entity here would leave the old
                // key behind whenever a field changed, and find would still match it.
                indexes.values.forEach { it.removeEntryUnchecked(pkBytes, old) }
            }
            // Write new index entries.
            indexes.values.forEach { it.putEntryUnchecked(pkBytes, entity) }
        }
        // The record itself is written last, after the index entries for the new values.
        engine.put(key, BinPack.encodeBuffer(entity, entityClass))
    }

    // ── Read ──────────────────────────────────────────────────────────────────

    fun get(pk: ID): T? =
        engine.get(pkKey(BinPack.encodeBuffer(pk, pkClass)))?.let { BinPack.decode(it, entityClass) }

    // ── Delete ────────────────────────────────────────────────────────────────

    fun remove(pk: ID) {
        val pkBytes = BinPack.encodeBuffer(pk, pkClass)
        val key = pkKey(pkBytes)
        // The stored entity must be read and decoded before the record is deleted, since its field
        // values are needed to rebuild the index keys being removed.
        if (indexes.isNotEmpty()) {
            engine.get(key)?.let { oldRaw ->
                val old = BinPack.decode(oldRaw, entityClass)
                indexes.values.forEach { it.removeEntryUnchecked(pkBytes, old) }
            }
        }
        // Runs whether or not a stored record was found.
        engine.remove(key)
    }

    /**
     * Checks the record key only; the stored value is never decoded.
     */
    fun exists(pk: ID): Boolean = engine.exists(pkKey(BinPack.encodeBuffer(pk, pkClass)))

    // ── Scan ─────────────────────────────────────────────────────────────────

    fun scanAll(): Sequence<T> = engine
        .scan(tablePrefix, nextPrefix(tablePrefix))
        .map { row -> BinPack.decode(row.value, entityClass) }

    /**
     * The scan range is every key that starts with the table prefix, from tablePrefix up to but
     * excluding nextPrefix(tablePrefix).
     */
    fun scan(): Sequence<TableEntry<ID, T>> = engine
        .scan(tablePrefix, nextPrefix(tablePrefix))
        .map { row ->
            val key = row.key
            // Every record key is the 8-byte prefix followed by the PK bytes, so slicing past the
            // prefix recovers exactly the bytes put encoded for the PK.
            val tablePrefixSize = tablePrefix.remaining
            val pkBytes = key.sliceAt(tablePrefixSize, key.remaining - tablePrefixSize)
            TableEntry(
                pk = BinPack.decode(pkBytes, pkClass),
                entity = BinPack.decode(row.value, entityClass)
            )
        }

    /**
     * Counts keys in the same range scanAll walks; index entries use different hashed prefixes, so
     * they fall outside this range.
     */
    fun count(): Long = engine.count(tablePrefix, nextPrefix(tablePrefix))

    // ── Query DSL (compiler-plugin stubs) ────────────────────────────────────

    fun query(@AkkQueryDsl predicate: T.() -> Boolean): AkkQuery =
        error("AkkaraDB compiler plugin was not applied; query{} cannot run at runtime.")

    /**
     * Like query, these DSL overloads throw IllegalStateException from error() whenever they
     * execute at runtime.
     */
    fun exists(@AkkQueryDsl predicate: T.() -> Boolean): Boolean =
        error("AkkaraDB compiler plugin was not applied; exists{} cannot run at runtime.")

    fun firstOrNull(@AkkQueryDsl predicate: T.() -> Boolean): T? =
        error("AkkaraDB compiler plugin was not applied; firstOrNull{} cannot run at runtime.")

    fun runToList(@AkkQueryDsl predicate: T.() -> Boolean): List<T> =
        error("AkkaraDB compiler plugin was not applied; runToList{} cannot run at runtime.")

    /**
     * This overload returns Int, unlike the Long returned by the plain count().
     */
    fun count(@AkkQueryDsl predicate: T.() -> Boolean): Int =
        error("AkkaraDB compiler plugin was not applied; count{} cannot run at runtime.")

    /**
     * Decodes every record of the table and applies predicate in memory; no index or engine-side
     * filtering is involved.
     */
    fun filter(predicate: (T) -> Boolean): Sequence<T> = scanAll().filter(predicate)

    // ── Query execution ───────────────────────────────────────────────────────

    fun runQ(query: AkkQuery): Sequence<T> =
        engine.scanQuery(
            tablePrefix, nextPrefix(tablePrefix),
            ByteBufferL.wrapDirect(AstSerializer.serialize(query)),
            ByteBufferL.wrapDirect(SchemaSerializer.serialize(entityClass))
        ).map { row -> BinPack.decode(row.value, entityClass) }

    /**
     * Uses a registered index when one exists for fieldName. Otherwise it builds an EQ expression
     * comparing a column built from fieldName against a literal of value, and has the engine
     * evaluate it over the whole table through runQ.
     */
    inline fun <F : Any> findBy(fieldName: String, value: F): Sequence<T> {
        val idx = indexFor<F>(fieldName)
        // Index path: the result comes from one bounded key range plus one record lookup per
        // match.
        if (idx != null) return idx.find(value)
        return runQ(AkkQuery(AkkBin(AkkOp.EQ, AkkCol<Any?>(null, fieldName), AkkLit(value))))
    }

    /**
     * The engine is passed in and is not closed here.
     */
    override fun close() { /* no managed resources */ }

    // ── Private helpers ───────────────────────────────────────────────────────

    private fun pkKey(pkBytes: ByteBufferL): ByteBufferL {
        // duplicate() lets the puts read the prefix and PK without advancing the positions of
        // tablePrefix or the caller's pkBytes, both of which are reused for later keys.
        val prefix = tablePrefix.duplicate()
        val pk     = pkBytes.duplicate()
        val out    = ByteBufferL.allocate(prefix.remaining + pk.remaining)
        out.put(prefix); out.put(pk)
        // flip sets the limit to the bytes written and the position to 0, so the result reads as
        // the whole key. For example, a 4-byte PK encoding gives a 12-byte key.
        return out.flip()
    }

    /**
     * Only a Boolean true counts as a match; null or any non-Boolean result of the where
     * expression counts as false.
     */
    @Suppress("UNCHECKED_CAST")
    private fun evalQuery(query: AkkQuery, entity: T): Boolean =
        eval(query.where as AkkExpr<Any?>, entity, query.captures) == true

    /**
     * Interprets the expression tree recursively in the JVM. Captures are looked up in the
     * captures array by position, and columns are read reflectively from the entity.
     */
    @Suppress("UNCHECKED_CAST")
    private fun eval(expr: AkkExpr<Any?>, entity: T, captures: Array<Any?>): Any? = when (expr) {
        is AkkLit<*> -> expr.value
        is AkkCapture<*> -> captures[expr.index]
        is AkkCol<*> -> readColumn(entity, expr.name)
        is AkkBin<*> -> evalBin(expr as AkkBin<Any?>, entity, captures)
        is AkkUn<*> -> evalUn(expr as AkkUn<Any?>, entity, captures)
    }

    @Suppress("UNCHECKED_CAST")
    private fun evalUn(expr: AkkUn<Any?>, entity: T, captures: Array<Any?>): Any? {
        val x = eval(expr.x as AkkExpr<Any?>, entity, captures)
        return when (expr.op) {
            // Anything other than Boolean true counts as false, so NOT of null or of a non-Boolean
            // yields true.
            AkkOp.NOT -> x != true
            AkkOp.IS_NULL -> x == null
            AkkOp.IS_NOT_NULL -> x != null
            else -> error("Unsupported unary operator: ${expr.op}")
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun evalBin(expr: AkkBin<Any?>, entity: T, captures: Array<Any?>): Any? {
        val lhs = eval(expr.lhs as AkkExpr<Any?>, entity, captures)
        val rhs by lazy { eval(expr.rhs as AkkExpr<Any?>, entity, captures) }
        return when (expr.op) {
            // The rhs is evaluated only when read, so AND and OR short-circuit as Kotlin's && and || do.
            AkkOp.AND -> lhs == true && rhs == true
            AkkOp.OR -> lhs == true || rhs == true
            // EQ and NEQ use equals(), so a boxed Int 1 and a Long 1L are not equal.
            AkkOp.EQ -> lhs == rhs
            AkkOp.NEQ -> lhs != rhs
            // Ordering operators need a non-null Comparable lhs and a non-null rhs. Otherwise
            // compareValuesAny throws IllegalArgumentException instead of yielding false.
            AkkOp.LT -> compareValuesAny(lhs, rhs).let { it < 0 }
            AkkOp.LE -> compareValuesAny(lhs, rhs).let { it <= 0 }
            AkkOp.GT -> compareValuesAny(lhs, rhs).let { it > 0 }
            AkkOp.GE -> compareValuesAny(lhs, rhs).let { it >= 0 }
            // A rhs that is not an Iterable, including an Array, makes IN false and NOT_IN true.
            AkkOp.IN -> (rhs as? Iterable<*>)?.any { it == lhs } ?: false
            AkkOp.NOT_IN -> (rhs as? Iterable<*>)?.none { it == lhs } ?: true
            // LIKE, CONTAINS and STARTS_WITH are false unless both sides are Strings, and matching
            // is case-sensitive.
            AkkOp.LIKE -> stringLike(lhs as? String, rhs as? String)
            AkkOp.CONTAINS -> (lhs as? String)?.let { ls -> (rhs as? String)?.let { rs -> ls.contains(rs) } } ?: false
            AkkOp.STARTS_WITH -> (lhs as? String)?.let { ls -> (rhs as? String)?.let { rs -> ls.startsWith(rs) } } ?: false
            // Yields the lhs map's value for key rhs. The result is null when lhs is not a Map or
            // the key is absent, so it can feed a further comparison.
            AkkOp.MAP_GET -> (lhs as? Map<Any?, *>)?.get(rhs)
            // Unary operators inside a binary node look only at lhs, so the lazy rhs is never
            // evaluated.
            AkkOp.IS_NULL -> lhs == null
            AkkOp.IS_NOT_NULL -> lhs != null
            AkkOp.NOT -> lhs != true
        }
    }

    private fun stringLike(value: String?, pattern: String?): Boolean {
        // Null on either side never matches.
        if (value == null || pattern == null) return false
        // SQL LIKE: % matches any run of characters, _ matches exactly one.
        return stringLikeMatch(pattern, value, 0, 0)
    }

    /**
     * Walks pattern from pi and value from vi. Literal and _ steps advance both indices, while
     * each % tries every split of the rest of the value by recursion. Example: a%c on abbc matches
     * a, then % retries at v = 1, 2, 3 until c matches at 3 and both strings end together.
     */
    private fun stringLikeMatch(pattern: String, value: String, vi: Int, pi: Int): Boolean {
        var v = vi
        var p = pi
        while (p < pattern.length) {
            when (pattern[p]) {
                '%' -> {
                    while (p + 1 < pattern.length && pattern[p + 1] == '%') p++  // collapse consecutive %
                    if (p + 1 == pattern.length) return true  // trailing %
                    // The range includes value.length so % can also match nothing. Example: a%b on
                    // ab tries vv = 1, where b matches and both strings end.
                    for (vv in v..value.length) {
                        if (stringLikeMatch(pattern, value, vv, p + 1)) return true
                    }
                    return false
                }

                '_' -> {
                    if (v >= value.length) return false; v++; p++
                }

                else -> {
                    // Every other character, including a backslash, is compared literally; there
                    // is no way to escape % or _.
                    if (v >= value.length || value[v] != pattern[p]) return false; v++; p++
                }
            }
        }
        // This check stops a pattern from matching a longer value when the pattern runs out first,
        // e.g. ab against abc.
        return v == value.length
    }

    /**
     * Follows a dotted path such as address.city one property at a time. A null anywhere along the
     * path yields null, while an unknown property name throws IllegalStateException.
     */
    private fun readColumn(entity: Any?, name: String): Any? {
        var current: Any? = entity
        for (part in name.split('.')) {
            if (current == null) return null
            val prop = current::class.memberProperties.firstOrNull { it.name == part }
                ?: error("Property '$part' not found on ${current::class.qualifiedName}")
            // Making the property accessible lets the getter call read private properties as well.
            prop.isAccessible = true
            current = prop.getter.call(current)
        }
        return current
    }

    @Suppress("UNCHECKED_CAST")
    private fun compareValuesAny(lhs: Any?, rhs: Any?): Int {
        // Mixed boxed numbers pass this check, e.g. an Int lhs with a Long rhs, but then compareTo
        // throws ClassCastException.
        require(lhs is Comparable<*> && rhs != null) { "Values are not comparable: $lhs, $rhs" }
        return (lhs as Comparable<Any>).compareTo(rhs)
    }

    // ── Inner AkkaraIndex ─────────────────────────────────────────────────────

    /**
     * Secondary index.
     *
     * Key:   [8-byte FNV-1a("tableName:idx:fieldName")][4-byte fieldLen LE][fieldBytes][pkBytes]
     * Value: empty
     *
     * Encoding field bytes directly (no BinPack overhead) means lexicographic key ordering
     * matches the natural numeric ordering of signed integers:
     *   Byte/Short/Int/Long: XOR sign bit, write unsigned BE.
     *   Float/Double:        IEEE 754 total-order bit twiddling.
     */
    inner class AkkaraIndex<F : Any> @PublishedApi internal constructor(
        val fieldName: String,
        private val extractor: (T) -> F,
        private val fieldClass: KClass<F>
    ) {
        /**
         * Computed once per index from both tableName and fieldName, so two tables indexing the
         * same field name use different hashed namespaces.
         */
        private val prefixBytes: ByteBufferL = indexNamespacePrefix(tableName, fieldName)

        fun find(value: F): Sequence<T> {
            // The value is encoded the same way putEntryUnchecked encodes the extracted field, so
            // equal values produce identical search prefixes.
            val fieldBytes   = encodeIndexFieldBuffer(value, fieldClass)
            val searchPrefix = buildIndexSearchPrefix(prefixBytes, fieldBytes)
            // The range holds only keys that begin with this namespace, this length and these
            // field bytes. Because the length precedes the field bytes, a value whose bytes are a
            // prefix of another's cannot match that other value.
            val endPrefix    = nextPrefix(searchPrefix)
            return engine.scan(searchPrefix, endPrefix).mapNotNull { row ->
                val key              = row.key
                val searchPrefixSize = searchPrefix.remaining
                // A key no longer than the search prefix carries no PK bytes and is skipped.
                if (key.remaining <= searchPrefixSize) return@mapNotNull null
                val pkBytes = key.sliceAt(searchPrefixSize, key.remaining - searchPrefixSize)
                // Each hit costs a second engine lookup. An index entry whose record is missing is
                // dropped by mapNotNull rather than returned.
                engine.get(pkKey(pkBytes))?.let { BinPack.decode(it, entityClass) }
            }
        }

        /**
         * The caller must pass the same pkBytes used for the record key; nothing here checks that
         * the record exists.
         */
        internal fun putEntryUnchecked(pkBytes: ByteBufferL, entity: T) {
            val fieldBytes = encodeIndexFieldBuffer(extractor(entity), fieldClass)
            val indexKey   = buildIndexKey(prefixBytes, fieldBytes, pkBytes)
            engine.put(indexKey, ByteBufferL.EMPTY)
        }

        /**
         * Removes only the key built from this entity's field value, so the caller must pass the
         * entity as it was when its entry was written.
         */
        internal fun removeEntryUnchecked(pkBytes: ByteBufferL, entity: T) {
            val fieldBytes = encodeIndexFieldBuffer(extractor(entity), fieldClass)
            engine.remove(buildIndexKey(prefixBytes, fieldBytes, pkBytes))
        }
    }

    companion object {
        /**
         * The UL literal exceeds Long.MAX_VALUE, so it is converted to a signed Long with the same
         * bit pattern.
         */
        private val FNV_OFFSET = 0xcbf29ce484222325UL.toLong()
        private const val FNV_PRIME  = 0x100000001b3L

        private fun fnv1a64(s: String): Long {
            var h = FNV_OFFSET
            // Each UTF-8 byte is masked to 0..255 so negative bytes do not sign-extend into the
            // high bits before the xor. The multiply wraps modulo 2^64.
            for (b in s.toByteArray(Charsets.UTF_8)) {
                h = h xor (b.toLong() and 0xFF); h *= FNV_PRIME
            }
            return h
        }

        private fun longToBuffer(v: Long): ByteBufferL {
            // Little-endian: byte 0 holds the lowest 8 bits of v.
            val b = ByteArray(8) { i -> (v ushr (i * 8)).toByte() }
            return ByteBufferL.wrapDirect(b)
        }

        /** 8-byte FNV-1a of the table name — used as the record-key namespace. */
        @JvmStatic
        internal fun namespacePrefix(tableName: String): ByteBufferL =
            longToBuffer(fnv1a64(tableName))

        /** 8-byte FNV-1a of "$tableName:idx:$fieldName" — index namespace. */
        @JvmStatic
        internal fun indexNamespacePrefix(tableName: String, fieldName: String): ByteBufferL =
            longToBuffer(fnv1a64("$tableName:idx:$fieldName"))

        /**
         * Full index key: [8-byte indexNamespace][4-byte fieldLen LE][fieldBytes][pkBytes].
         * The field length separates the field segment from the PK segment,
         * ensuring field-value order takes priority over PK order in index scans.
         */
        @JvmStatic
        internal fun buildIndexKey(prefix: ByteBufferL, fieldBytes: ByteBufferL, pkBytes: ByteBufferL): ByteBufferL {
            // Reusing the search prefix means a full key is always that prefix plus pkBytes, which
            // find relies on when it slices off the PK.
            val search = buildIndexSearchPrefix(prefix, fieldBytes)
            val pk     = pkBytes.duplicate()
            val out    = ByteBufferL.allocate(search.remaining + pk.remaining)
            out.put(search); out.put(pk)
            return out.flip()
        }

        /**
         * Prefix for scanning all index entries matching [fieldBytes]:
         * [8-byte indexNamespace][4-byte fieldLen LE][fieldBytes]
         * (Also compatible with buildIndexKey as search prefix + pkBytes appended)
         */
        @JvmStatic
        internal fun buildIndexSearchPrefix(prefix: ByteBufferL, fieldBytes: ByteBufferL): ByteBufferL {
            val p   = prefix.duplicate()
            val fb  = fieldBytes.duplicate()
            // Example: a 4-byte Int field gives a 16-byte search prefix made of 8 namespace bytes,
            // the length bytes 04 00 00 00, then the 4 field bytes.
            val len = fb.remaining
            // 8-byte namespace + 4-byte length
            val out = ByteBufferL.allocate(12 + len)
            out.put(p)
            // Little-endian 4-byte length
            out.put(len.toByte()); out.put((len shr 8).toByte())
            out.put((len shr 16).toByte()); out.put((len shr 24).toByte())
            out.put(fb)
            return out.flip()
        }

        /**
         * Encode [value] directly into ordered bytes suitable for index key construction.
         *
         * Guarantee: lexicographic byte order == numeric ascending order.
         * This means KV-store range scans return index entries in ascending value order.
         *
         * Integer types: XOR sign bit → write as unsigned big-endian.
         * Float/Double:  IEEE 754 sort encoding (flip all bits / flip sign bit).
         * Other types:   BinPack.encode fallback (correct but not order-preserving for all types).
         */
        internal fun <F : Any> encodeIndexFieldBuffer(value: F, fieldClass: KClass<F>): ByteBufferL {
            // Fixed-width numbers always encode to the same width, so all entries of one such type
            // share one length field and ordering falls to the field bytes.
            val bytes = when (fieldClass) {
                // Flipping the sign bit maps -128..127 onto 0..255 in the same order. For example,
                // -1 becomes 0x7F and 0 becomes 0x80.
                Byte::class -> byteArrayOf(((value as Byte).toInt() xor 0x80).toByte())
                // Only the low 2 bytes of the xor result are written, so -1 becomes 7F FF and 0
                // becomes 80 00.
                Short::class -> sortableUIntBytes((value as Short).toInt() xor 0x8000, 2)
                Int::class -> sortableUIntBytes(value as Int xor Int.MIN_VALUE, 4)
                Long::class -> sortableULongBytes(value as Long xor Long.MIN_VALUE, 8)
                Float::class -> {
                    val raw = (value as Float).toRawBits()
                    // Negative floats have every bit inverted so larger magnitudes sort lower,
                    // while non-negative ones only gain the sign bit and so sort above all
                    // negatives. Example: -0.0f encodes as 7F FF FF FF and 0.0f as 80 00 00 00,
                    // which makes them distinct index values.
                    sortableUIntBytes(if (raw and Int.MIN_VALUE != 0) raw.inv() else raw xor Int.MIN_VALUE, 4)
                }

                // Same transform at 64 bits.
                Double::class -> {
                    val raw = (value as Double).toRawBits()
                    sortableULongBytes(if (raw and Long.MIN_VALUE != 0L) raw.inv() else raw xor Long.MIN_VALUE, 8)
                }

                else -> BinPack.encode(value, fieldClass) // fallback for complex types
            }
            return ByteBufferL.wrapDirect(bytes)
        }

        /** Write [value] as an unsigned BE integer of [size] bytes (no XOR — caller already applied). */
        private fun sortableUIntBytes(value: Int, size: Int): ByteArray =
            ByteArray(size) { i -> (value ushr ((size - 1 - i) * 8)).toByte() }

        /** Write [value] as an unsigned BE long of [size] bytes (no XOR — caller already applied). */
        private fun sortableULongBytes(value: Long, size: Int): ByteArray =
            ByteArray(size) { i -> (value ushr ((size - 1 - i) * 8)).toByte() }

        /** Exclusive upper bound for keys starting with [prefix]; EMPTY when every byte of [prefix] is 0xFF. */
        @JvmStatic
        internal fun nextPrefix(prefix: ByteBufferL): ByteBufferL {
            // Increments the prefix as a big-endian number with carry. Trailing FF bytes roll over
            // to 00 and the next byte to the left is bumped, so 01 FF becomes 02 00. Every key
            // that starts with the prefix sorts below the result.
            val next = prefix.toByteArray()
            for (i in next.indices.reversed()) {
                val inc = (next[i].toInt() and 0xFF) + 1
                next[i] = inc.toByte()
                // Returns at the first byte that did not overflow, leaving every byte to its left
                // unchanged.
                if (inc < 256) return ByteBufferL.wrapDirect(next)
            }
            return ByteBufferL.EMPTY
        }
    }
}
