package dev.galdenex.akkaradb.core.binpack

import dev.galdenex.akkaradb.core.buffer.ByteBufferL
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass
import kotlin.reflect.KFunction
import kotlin.reflect.KProperty1
import kotlin.reflect.KType
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.full.starProjectedType
import kotlin.reflect.jvm.isAccessible

/**
 * Binary packing of keys and entities. All numbers are little-endian.
 *
 * - Boolean, Byte: 1 byte; Short, Char: 2; Int, Float: 4; Long, Double: 8 (floats as IEEE 754 bits)
 * - String: u32 byte length, then UTF-8
 * - UUID: most significant bits (i64), then least significant bits (i64)
 * - enum: ordinal (u32)
 * - nullable type: 1 byte, 0 for null, else 1 followed by the value
 * - List: u32 count, then the elements; Map: u32 count, then key and value pairs
 * - data class: its primary-constructor properties in order, with no header
 *
 * The [TAG] numbers name these types in the schema and query payloads.
 */
object BinPack {
    /** Type numbers shared with SchemaSerializer, AstSerializer and the native engine. */
    internal object TAG {
        /**
         * These values are read by native code and written into schema and query payloads, so an
         * existing number must not change.
         */
        const val NULL = 0
        const val BOOL = 1
        const val BYTE = 2
        const val SHORT = 3
        const val INT = 4
        const val LONG = 5
        const val FLOAT = 6
        const val DOUBLE = 7
        const val CHAR = 8
        const val STRING = 9
        const val UUID = 10
        const val ENUM = 11
        const val NULLABLE = 12
        const val LIST = 13
        const val MAP = 14
        const val STRUCT = 15
    }

    /**
     * The star-projected type has no concrete type arguments, so a top-level List or Map throws in
     * argType; they encode only as data class properties.
     */
    fun <T : Any> encode(value: T, kClass: KClass<T>): ByteArray =
        Out().also { it.value(value, kClass.starProjectedType) }.toByteArray()

    fun <T : Any> encodeBuffer(value: T, kClass: KClass<T>): ByteBufferL = ByteBufferL.wrapDirect(encode(value, kClass))

    /**
     * ByteBuffer.duplicate resets the byte order to big-endian, so it is set back to
     * little-endian; the caller's position does not move.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> decode(buffer: ByteBufferL, kClass: KClass<T>): T =
        read(buffer.buf.duplicate().order(java.nio.ByteOrder.LITTLE_ENDIAN), kClass.starProjectedType) as T

    /** The tag of a type's class; List, Map and data classes give LIST, MAP and STRUCT. */
    internal fun tagOf(c: KClass<*>): Int = when (c) {
        // Classes match exactly, so a property declared as ArrayList or HashMap throws rather than
        // taking LIST or MAP.
        Boolean::class -> TAG.BOOL
        Byte::class -> TAG.BYTE
        Short::class -> TAG.SHORT
        Int::class -> TAG.INT
        Long::class -> TAG.LONG
        Float::class -> TAG.FLOAT
        Double::class -> TAG.DOUBLE
        Char::class -> TAG.CHAR
        String::class -> TAG.STRING
        UUID::class -> TAG.UUID
        List::class -> TAG.LIST
        Map::class -> TAG.MAP
        else -> when {
            c.java.isEnum -> TAG.ENUM
            c.isData -> TAG.STRUCT
            else -> throw IllegalArgumentException("BinPack does not support ${c.qualifiedName}")
        }
    }

    internal class Layout(val constructor: KFunction<Any>, val fields: List<Pair<KProperty1<Any, *>, KType>>)

    private val layouts = ConcurrentHashMap<KClass<*>, Layout>()

    /** A data class's primary-constructor properties, in order, with their types. */
    @Suppress("UNCHECKED_CAST")
    internal fun layout(c: KClass<*>): Layout = layouts.getOrPut(c) {
        /**
         * Each constructor parameter must be backed by a property of the same name; a plain
         * parameter throws.
         */
        val ctor = c.primaryConstructor ?: throw IllegalArgumentException("${c.qualifiedName} has no primary constructor")
        ctor.isAccessible = true
        val props = c.memberProperties.associateBy { it.name }
        Layout(ctor as KFunction<Any>, ctor.parameters.map { p ->
            val prop = props[p.name] ?: throw IllegalArgumentException("${c.qualifiedName}.${p.name} is not a property")
            prop.isAccessible = true
            (prop as KProperty1<Any, *>) to p.type
        })
    }

    internal fun argType(type: KType, i: Int): KType =
        type.arguments[i].type ?: throw IllegalArgumentException("BinPack needs a concrete type argument in $type")

    /**
     * write(Int) keeps only the low 8 bits, so shifting out one byte at a time gives little-endian
     * order: i32(0x01020304) writes 04 03 02 01.
     */
    internal class Out : ByteArrayOutputStream() {
        fun u8(v: Int) = write(v)
        fun i16(v: Int) { write(v); write(v shr 8) }
        fun i32(v: Int) { i16(v); i16(v shr 16) }
        fun i64(v: Long) { i32(v.toInt()); i32((v shr 32).toInt()) }
        // The length counts UTF-8 bytes, not chars, so "é" is written with length 2.
        fun str(s: String) = s.toByteArray(Charsets.UTF_8).let { i32(it.size); write(it) }

        /** Writes a non-null value of tag [tag] that needs no type arguments. */
        fun scalar(v: Any, tag: Int) {
            // Tags with no branch here, such as LIST, MAP and STRUCT, write nothing, so value
            // handles them before calling scalar.
            when (tag) {
                TAG.BOOL -> u8(if (v as Boolean) 1 else 0)
                TAG.BYTE -> u8((v as Byte).toInt())
                TAG.SHORT -> i16((v as Short).toInt())
                TAG.INT -> i32(v as Int)
                TAG.LONG -> i64(v as Long)
                TAG.FLOAT -> i32((v as Float).toRawBits())
                TAG.DOUBLE -> i64((v as Double).toRawBits())
                TAG.CHAR -> i16((v as Char).code)
                TAG.STRING -> str(v as String)
                TAG.UUID -> (v as UUID).let { i64(it.mostSignificantBits); i64(it.leastSignificantBits) }
                // The ordinal is stored, so reordering or inserting enum constants changes what
                // existing bytes decode to.
                TAG.ENUM -> i32((v as Enum<*>).ordinal)
            }
        }

        fun value(v: Any?, type: KType) {
            if (type.isMarkedNullable) {
                if (v == null) return u8(0)
                u8(1)
            }
            requireNotNull(v) { "null value for non-null type $type" }
            when (val tag = tagOf(type.classifier as KClass<*>)) {
                TAG.LIST -> (v as List<*>).let { l -> i32(l.size); l.forEach { value(it, argType(type, 0)) } }
                TAG.MAP -> (v as Map<*, *>).let { m ->
                    i32(m.size)
                    m.forEach { (k, e) -> value(k, argType(type, 0)); value(e, argType(type, 1)) }
                }
                TAG.STRUCT -> layout(v::class).fields.forEach { (prop, t) -> value(prop.get(v), t) }
                else -> scalar(v, tag)
            }
        }
    }

    private fun read(b: ByteBuffer, type: KType): Any? {
        // The marker byte is read only for nullable types, matching value; any nonzero marker
        // means a value follows.
        if (type.isMarkedNullable && b.get().toInt() == 0) return null
        val c = type.classifier as KClass<*>
        return when (tagOf(c)) {
            TAG.BOOL -> b.get().toInt() != 0
            TAG.BYTE -> b.get()
            TAG.SHORT -> b.short
            TAG.INT -> b.int
            TAG.LONG -> b.long
            TAG.FLOAT -> b.float
            TAG.DOUBLE -> b.double
            TAG.CHAR -> b.char
            TAG.STRING -> ByteArray(b.int).also { b.get(it) }.toString(Charsets.UTF_8)
            TAG.UUID -> UUID(b.long, b.long)
            // An ordinal outside the current constants throws ArrayIndexOutOfBoundsException.
            TAG.ENUM -> c.java.enumConstants[b.int]
            TAG.LIST -> List(b.int) { read(b, argType(type, 0)) }
            // If two decoded keys are equal, associate keeps the later value.
            TAG.MAP -> (0 until b.int).associate { read(b, argType(type, 0)) to read(b, argType(type, 1)) }
            else -> layout(c).let { l -> l.constructor.call(*l.fields.map { read(b, it.second) }.toTypedArray()) }
        }
    }
}
