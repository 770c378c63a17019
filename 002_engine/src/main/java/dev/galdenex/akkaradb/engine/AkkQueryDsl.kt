package dev.galdenex.akkaradb.engine

/** ---- DSL builders ---- */

@DslMarker
annotation class AkkQueryDsl
