package dev.galdenex.akkaradb.engine

/** ---- Type-safe query expressions ---- */
sealed interface AkkExpr<T>
