/*
 * Wraps a list of values as an expression typed List<T>.
 */
package dev.galdenex.akkaradb.engine

/**
 * As a data class, equality compares the wrapped values.
 */
data class AkkList<T>(val values: List<T>) : AkkExpr<List<T>>
