package dev.galdenex.akkaradb.core.query

/** ---- Type-safe query expressions ---- */
sealed interface AkkExpr<T>

/** A constant value. */
data class AkkLit<T>(val value: T) : AkkExpr<T>

/** The value at [index] of the query's captures, taken when the query was built. */
data class AkkCapture<T>(val index: Int) : AkkExpr<T>

/** A column of the entity; a dotted [name] reads a nested property. */
data class AkkCol<T>(val table: String?, val name: String) : AkkExpr<T>

/** A binary operation. */
data class AkkBin<T>(val op: AkkOp, val lhs: AkkExpr<*>, val rhs: AkkExpr<*>) : AkkExpr<T>

/** A unary operation. */
data class AkkUn<T>(val op: AkkOp, val x: AkkExpr<*>) : AkkExpr<T>

enum class AkkOp {
    AND, OR, EQ, NEQ, LT, LE, GT, GE, IN, NOT_IN, LIKE, CONTAINS, STARTS_WITH, MAP_GET, IS_NULL, IS_NOT_NULL, NOT,
}
