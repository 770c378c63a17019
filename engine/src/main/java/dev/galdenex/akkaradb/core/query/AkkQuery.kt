package dev.galdenex.akkaradb.core.query

/** A predicate over a table's entities, with the values it captured when it was built. */
class AkkQuery(
    val where: AkkExpr<Boolean>,
    val captures: Array<Any?> = emptyArray(),
) {
    override fun toString(): String = "AkkQuery(where=$where, captures=${captures.contentToString()})"
}
