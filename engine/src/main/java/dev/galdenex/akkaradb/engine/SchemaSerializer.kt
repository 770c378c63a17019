package dev.galdenex.akkaradb.engine

import dev.galdenex.akkaradb.core.binpack.BinPack
import dev.galdenex.akkaradb.core.binpack.BinPack.TAG
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.full.starProjectedType

/**
 * Writes an entity's layout so that native code can find a named field in a row's BinPack bytes.
 *
 * All numbers are little-endian; a string is a u32 byte length and UTF-8.
 * ```
 * type := u8 tag, then by tag:
 *   NULLABLE(12): type           (the non-null type)
 *   LIST(13):     type           (the element type)
 *   MAP(14):      type type      (key type, value type)
 *   STRUCT(15):   u32 n, n x (string name, type)   (primary-constructor order)
 *   others:       nothing        (BOOL 1, BYTE 2, SHORT 3, INT 4, LONG 5, FLOAT 6, DOUBLE 7,
 *                                 CHAR 8, STRING 9, UUID 10, ENUM 11)
 * ```
 * The payload is the entity's type, a STRUCT; a dotted name such as "address.city" walks nested
 * STRUCTs.
 */
object SchemaSerializer {
    fun serialize(kClass: KClass<*>): ByteArray =
        BinPack.Out().also { it.type(kClass.starProjectedType) }.toByteArray()

    private fun BinPack.Out.type(t: KType) {
        // The non-null type's tag follows NULLABLE, since the classifier of `Int?` is still Int.
        if (t.isMarkedNullable) u8(TAG.NULLABLE)
        // A classifier that is not a class, such as a type parameter, fails this cast.
        val c = t.classifier as KClass<*>
        val tag = BinPack.tagOf(c)
        u8(tag)
        // Scalar tags have no branch and write nothing after the tag.
        when (tag) {
            TAG.LIST -> type(BinPack.argType(t, 0))
            TAG.MAP -> { type(BinPack.argType(t, 0)); type(BinPack.argType(t, 1)) }
            TAG.STRUCT -> BinPack.layout(c).fields.let { fields ->
                i32(fields.size)
                // Each name precedes its type, and nested STRUCT, LIST and MAP types recurse.
                fields.forEach { (prop, ft) -> str(prop.name); type(ft) }
            }
        }
    }
}
